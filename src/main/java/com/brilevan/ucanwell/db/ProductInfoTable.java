/*
 * Maps per-product information to the ORMLite table product_info, keyed by the int productID.
 * Besides the name and icon URL, it keeps two parallel pairs of package version and app limit, one
 * current and one new. It also holds a package download URL and a connect type. Each string
 * constant holds the name of the field it refers to, so callers can build queries by column name.
 */
package com.brilevan.ucanwell.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "product_info")
public class ProductInfoTable implements Serializable {
    /**
     * Unlike the other constants, this is an int value, not a column name.
     */
    public static final int GLOBAL_PACKAGE_ID = 100;

    public static final String PRODUCT_ID = "productID";

    public static final String PRODUCT_NAME = "productName";

    public static final String ICON_URL = "iconUrl";

    public static final String CUR_PACK_VER = "curPackVer";

    public static final String CUR_PACK_APP_LIMIT = "curPackAppLimit";

    public static final String NEW_PACK_VER = "newPackVer";

    public static final String NEW_PACK_APP_LIMIT = "newPackAppLimit";

    public static final String PACK_DOWNLOAD_URL = "packDownloadUrl";

    /**
     * The constant's name differs from the field's, but its value must match the field name
     * productConnectType, since that is the column ORMLite creates.
     */
    public static final String CONNECT_TYPE = "productConnectType";

    /**
     * Primary key supplied by the caller rather than generated, so each productID must be unique
     * within the table.
     */
    @DatabaseField(id = true)
    private int productID;

    @DatabaseField
    private String productName;

    @DatabaseField
    private String iconUrl;

    /**
     * The cur and new fields come in matching pairs. The setters do not keep the pairs in step, so
     * callers must update each pair themselves.
     */
    @DatabaseField
    private int curPackVer;

    @DatabaseField
    private int curPackAppLimit;

    @DatabaseField
    private int newPackVer;

    @DatabaseField
    private int newPackAppLimit;

    @DatabaseField
    private String packDownloadUrl;

    @DatabaseField
    private String productConnectType;

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getCurPackVer() {
        return curPackVer;
    }

    public void setCurPackVer(int curPackVer) {
        this.curPackVer = curPackVer;
    }

    public int getCurPackAppLimit() {
        return curPackAppLimit;
    }

    public void setCurPackAppLimit(int curPackAppLimit) {
        this.curPackAppLimit = curPackAppLimit;
    }

    public int getNewPackVer() {
        return newPackVer;
    }

    public void setNewPackVer(int newPackVer) {
        this.newPackVer = newPackVer;
    }

    public int getNewPackAppLimit() {
        return newPackAppLimit;
    }

    public void setNewPackAppLimit(int newPackAppLimit) {
        this.newPackAppLimit = newPackAppLimit;
    }

    public String getPackDownloadUrl() {
        return packDownloadUrl;
    }

    public void setPackDownloadUrl(String packDownloadUrl) {
        this.packDownloadUrl = packDownloadUrl;
    }

    public String getProductConnectType() {
        return productConnectType;
    }

    public void setProductConnectType(String productConnectType) {
        this.productConnectType = productConnectType;
    }
}
