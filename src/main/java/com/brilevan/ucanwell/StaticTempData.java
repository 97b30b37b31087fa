package com.brilevan.ucanwell;

import com.brilevan.ucanwell.db.ProductInfoTable;

/**
 * Values handed from one screen to another within the process.
 */
public class StaticTempData {

    /** Product picked in DeviceAddActivity, taken (and cleared) by BradavanFragment. */
    private static ProductInfoTable productInfoForAddDevice;

    /** Weather icon URL from the last weather reply. */
    private static String weatherImg;

    public static ProductInfoTable getProductInfoForAddDevice() {
        return productInfoForAddDevice;
    }

    public static void setProductInfoForAddDevice(ProductInfoTable productInfo) {
        productInfoForAddDevice = productInfo;
    }

    public static String getWeatherImg() {
        return weatherImg;
    }

    public static void setWeatherImg(String img) {
        weatherImg = img;
    }
}
