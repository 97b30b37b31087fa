package com.brilevan.ucanwell.dao;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DatabaseHelper;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Rows of ProductInfoTable, one per product (keyed by product id); the global web pack is the
 * row GLOBAL_PACKAGE_ID.
 */
public class ProductInfoDao {

    private static ProductInfoDao sInstance;

    private Dao<ProductInfoTable, Integer> mDao;

    private ProductInfoDao() {
        try {
            mDao = DatabaseHelper.getHelper(MyApp.getInstance()).getDao(ProductInfoTable.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized ProductInfoDao getInstance() {
        if (sInstance == null) {
            sInstance = new ProductInfoDao();
        }
        return sInstance;
    }

    /**
     * Every row, or null on a database error.
     */
    public List<ProductInfoTable> getAll() {
        try {
            return mDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ProductInfoTable getGlobalPackage() {
        return queryProductInfoById(ProductInfoTable.GLOBAL_PACKAGE_ID);
    }

    /**
     * The row of this product id, or null.
     */
    public ProductInfoTable queryProductInfoById(int productId) {
        try {
            return mDao.queryForId(productId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The row of a product id given as text (the cloud's "type", a scanned code's type), or null,
     * also when the text is no number.
     */
    public ProductInfoTable queryProductInfoById(String productId) {
        try {
            return queryProductInfoById(Integer.parseInt(productId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int insert(ProductInfoTable productInfo) {
        try {
            return mDao.create(productInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int update(ProductInfoTable productInfo) {
        try {
            return mDao.update(productInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int deleteAll() {
        try {
            return mDao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
