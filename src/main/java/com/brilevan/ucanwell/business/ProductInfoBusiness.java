/*
 * Process-wide cache and controller for product packages. It keeps the global package row and a
 * copy-on-write list of product rows loaded from ProductInfoDao. Package presence is checked
 * through per-product directories under "/ucanwell/.products", and updates are detected by
 * comparing current and new pack versions. updateProductList sends one server request; on success
 * its listener rewrites every DAO row and then calls resetData, so the in-memory list follows the
 * database. Downloads and updates are handed to DownloadProductPackDialog, with mode 1 or 2
 * respectively.
 */
package com.brilevan.ucanwell.business;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.ProductInfoDao;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.DownloadProductPackDialog;
import com.brilevan.ucanwell.net.http.PostGetProductList;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品操作类
 */
public class ProductInfoBusiness {
    private static final String mTag = ProductInfoBusiness.class.getSimpleName();

    /**
     * Created on first use by getInstance; the constructor loads the DAO data straight away.
     */
    private static ProductInfoBusiness mInstance = null;

    /** 产品包类型 **/
    public static final String GLOBAL_PACK_NAME = "global";

    /** 公共工程路径 **/
    private String mGlobalPackUrl = "http://packs.example/help/global.zip";
    /** 公共工程包信息 **/
    private ProductInfoTable mGlobalPackage;
    /** 产品信息 **/
    private List<ProductInfoTable> mProductList;
    /** 判断从服务端 更新过 产品包信息表 **/
    private boolean hasUpdateProductList = false;
    /**
     * True while a request is in flight. Both listeners clear it, so a failed request lets a later
     * call try again.
     */
    private boolean isUpdatingProductList = false;
    /** 页面入口 **/
    public static final String DEVICE_WEBVIEW_INDEX_NAME = "index";
    /** 获取产品列表 **/
    private Response.Listener<JSONObject> mGetProductListListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Cleared before anything else, so any outcome, including a null response, releases
            // the guard for the next call.
            isUpdatingProductList = false;
            if (response != null) {
                try {
                    // A missing errcode throws, and the outer catch then leaves
                    // hasUpdateProductList false.
                    int errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        hasUpdateProductList = true;

                        // The domain is joined to image and download_url with no separator added:
                        // domain "d/" plus image "a.png" gives "d/a.png".
                        String domain = response.getString("domain");

                        JSONArray dataArray = response.getJSONArray("data");
                        int dataLength = dataArray.length();
                        ArrayList<ProductInfoTable> productInfoTableList = new ArrayList<ProductInfoTable>();
                        for (int i = 0; i < dataLength; i++) {
                            // Errors are caught per item, so a malformed entry is logged and
                            // skipped while the rest of the list is kept.
                            try {
                                JSONObject productObject = dataArray.getJSONObject(i);
                                String type = productObject.getString("type");
                                String name = productObject.getString("name");
                                String image = domain + productObject.getString("image");

                                String version = productObject.getString("version");
                                String minimum_version = productObject.getString("minimum_version");
                                String download_url = domain + productObject.getString("download_url");
                                String connect_type = productObject.getString("connect_type");

                                // A null result means a numeric field did not parse; that product
                                // is left out of the table.
                                ProductInfoTable productInfoTable = createProductTable(type, name, image, version, minimum_version, download_url, connect_type);
                                if (productInfoTable != null) {
                                    productInfoTableList.add(productInfoTable);
                                }
                            } catch (Throwable tr) {
                                Debugger.logD(mTag, "" + tr.toString());
                            }
                        }
                        // Deleting and then inserting leaves the table holding exactly the entries
                        // that parsed in this response.
                        ProductInfoDao.getInstance().deleteAll();
                        for (ProductInfoTable productInfoTable : productInfoTableList) {
                            ProductInfoDao.getInstance().insert(productInfoTable);
                        }
                        // Reloads the cached list and the global row, so getProductList shows the
                        // new table contents.
                        resetData();

                    } else if (errcode == 400011) {
                        // For this error code the local table is emptied, and because
                        // hasUpdateProductList stays false, later calls will ask the server again.
                        ProductInfoDao.getInstance().deleteAll();
                        resetData();
                    }
                } catch (Throwable tr) {
                    // Marks the list as not updated, so the next updateProductList call sends a
                    // new request.
                    hasUpdateProductList = false;
                    Debugger.logD(mTag, "" + tr.toString());
                }
            }

        }
    };

    private Response.ErrorListener mGetProductListErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // hasUpdateProductList is left as it was, so after a failure the next call retries.
            isUpdatingProductList = false;
        }
    };

    /**
     * 单例设计模式
     */
    public static ProductInfoBusiness getInstance() {
        // The unlocked check avoids locking once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each building one.
        if (mInstance == null) {
            synchronized (ProductInfoBusiness.class) {
                if (mInstance == null) {
                    mInstance = new ProductInfoBusiness();
                }
            }
        }
        return mInstance;
    }

    private ProductInfoBusiness() {
        resetData();
    }

    /**
     * Reuses the same list object, so references already obtained from getProductList see the new
     * contents. The copy-on-write list lets readers keep iterating while it is cleared and
     * refilled. Between clear and addAll the list is briefly empty.
     */
    public void resetData() {
        mGlobalPackage = ProductInfoDao.getInstance().getGlobalPackage();
        if (mProductList == null) {
            mProductList = new CopyOnWriteArrayList<>();
        } else {
            mProductList.clear();
        }
        List<ProductInfoTable> list = ProductInfoDao.getInstance().getAll();
        if (list != null) {
            mProductList.addAll(list);
        }
    }

    /** 获取产品列表 **/
    public List<ProductInfoTable> getProductList() {
        // Returns the live shared list, not a copy.
        return mProductList;
    }


    /**
     * 检测是否有本地产品包
     * @return 如果存在，则返回 true ，否则返回  false 。
     */
    public boolean hasProductPack(int productId) {
        boolean result = false;
        File productRootDir = FileUtil.createFileDir("/ucanwell/.products");
        // The directory is named by the decimal id, e.g. id 12 gives ".products/12". Only its
        // existence as a directory is checked, not its contents.
        File productPackDir = new File(productRootDir, productId + "");

        if (productPackDir.exists() && productPackDir.isDirectory()) {
            result = true;
        }

        return result;
    }

    /**
     * 检测是否有新版本产品包
     * @return 如果存在，则返回 true ，否则返回  false 。
     */
    public boolean hasNewProductPack(int productId) {
        boolean result = false;

        ProductInfoTable productInfoTable = getProductInfoTableByProductId(productId);
        // Needs a local pack plus a cached row whose current version is below the new one. For
        // example, cur 3 and new 4 gives true, cur 4 and new 4 gives false, and no local directory
        // gives false whatever the versions.
        if (hasProductPack(productId) && productInfoTable != null && productInfoTable.getCurPackVer() < productInfoTable.getNewPackVer()) {
            result = true;
        }

        return result;
    }

    /**检查是否有本地公共工程包**/
    public boolean hasGlobalPack() {
        boolean result = false;
        File productRootDir = FileUtil.createFileDir("/ucanwell/.products");
        File productPackDir = new File(productRootDir, GLOBAL_PACK_NAME);
        if (productPackDir.exists() && productPackDir.isDirectory()) {
            result = true;
        }

        return result;
    }

    /**是否有新版本的 公共工程包**/
    public boolean hasNewGlobalPack() {
        boolean result = false;
        // Same rule as for products, but uses the global row loaded by resetData.
        if (hasGlobalPack() && mGlobalPackage != null && mGlobalPackage.getCurPackVer() < mGlobalPackage.getNewPackVer()) {
            result = true;
        }
        return result;
    }

    /**
     * 获取 公共工程下载路径
     */
    public String getGlobalPackUrl() {
        // Reads the URL from the loaded global package row, not from the field that
        // setGlobalPackUrl sets. Returns "" when no global row is loaded.
        return mGlobalPackage == null ? "" : mGlobalPackage.getPackDownloadUrl();
    }

    public void setGlobalPackUrl(String globalPackUrl) {
        this.mGlobalPackUrl = globalPackUrl;
    }

    /*******
     * 设备配置文件路径
     ************/
    private static final String DEVICE_CONFIG_FILE_PATH = "/config/device.json";

    public String getDeviceConfigFilePath() {
        return DEVICE_CONFIG_FILE_PATH;
    }

    /**
     * 标题栏设置路径
     */
    private static final String TITLE_BAR_SETTING_FILE_PATH = "/config/title-bar.json";

    public String getTitleBarSettingFilePath() {
        return TITLE_BAR_SETTING_FILE_PATH;
    }

    /** 展示页面的路径地址 **/
    private static final String DEVICE_WEBVIEW_INDEX_PATH = "/view_zh-cn/index.html";

    public String getDeviceWebViewIndexPath() {
        return DEVICE_WEBVIEW_INDEX_PATH;
    }

    public String getProductPackDir(int productId) {
        File productRootDir = FileUtil.createFileDir("/ucanwell/.products");
        File productPackDir = new File(productRootDir, productId + "");

        // This is the same directory that hasProductPack checks, returned as an absolute path.
        return productPackDir.getAbsolutePath();
    }

    public ProductInfoTable getProductInfoTableByProductId(int productID) {
        // Linear scan of the cached list that returns the first row with this id, or null when
        // none matches.
        for (ProductInfoTable temp : mProductList) {
            if (temp.getProductID() == productID) {
                return temp;
            }
        }
        return null;
    }

    public void downloadProductPack(Context context, ProductInfoTable productInfoTable, DownloadProductPackDialog.OnFileDownListener onFileDownListener) {
        // Passes mode 1 where updateProductPack passes 2; the dialog decides what each mode means.
        DownloadProductPackDialog downloadProductPackDialog = new DownloadProductPackDialog(context, 1);
        downloadProductPackDialog.setListener(onFileDownListener);
        downloadProductPackDialog.execute(productInfoTable);
    }

    /**
     * 更新产品包
     *
     * @param context
     * @param productInfoTable
     * @param onFileDownListener
     */
    public void updateProductPack(Context context, ProductInfoTable productInfoTable, DownloadProductPackDialog.OnFileDownListener onFileDownListener) {
        DownloadProductPackDialog downloadProductPackDialog = new DownloadProductPackDialog(context, 2);
        downloadProductPackDialog.setListener(onFileDownListener);
        downloadProductPackDialog.execute(productInfoTable);
    }

    /**
     * 更新产品列表
     */
    public void updateProductList() {
        // After one successful fetch, and while a fetch is in flight, further calls do nothing for
        // the life of the singleton.
        if (hasUpdateProductList || isUpdatingProductList) {
            return;
        }
        isUpdatingProductList = true;
        // Expects a signed-in user, because the user's uid and token are sent with the request.
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        PostGetProductList postGetProductList = new PostGetProductList(currentUser.getUid(), currentUser.getToken());
        postGetProductList.setListener(mGetProductListListener);
        postGetProductList.setErrorListener(mGetProductListErrorListener);
        postGetProductList.execute();
    }

    /**
     * Returns null when type, minimum_version or version is not an integer, which makes the caller
     * skip that item.
     */
    private ProductInfoTable createProductTable(String type, String name, String image, String version, String minimum_version, String download_url, String connect_type) {
        int productId;
        int newPackAppLimit;
        int newPackVer;
        try {
            productId = Integer.valueOf(type);
            newPackAppLimit = Integer.valueOf(minimum_version);
            newPackVer = Integer.valueOf(version);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
        // Reusing an existing row keeps its stored current version and overwrites only the server
        // fields. For example, a stored cur 3 with server version "4" makes hasNewProductPack
        // true.
        ProductInfoTable productInfoTable = ProductInfoDao.getInstance().queryProductInfoById(type);
        if (productInfoTable == null) {
            productInfoTable = new ProductInfoTable();
            productInfoTable.setProductID(productId);
        }
        productInfoTable.setProductName(name);
        productInfoTable.setPackDownloadUrl(download_url);
        productInfoTable.setNewPackAppLimit(newPackAppLimit);
        productInfoTable.setNewPackVer(newPackVer);

        productInfoTable.setIconUrl(image);
        productInfoTable.setProductConnectType(connect_type);

        return productInfoTable;
    }
}
