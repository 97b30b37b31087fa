// Stand-in for the cloud server's downloads (product packs, icons, the app update, the gateway firmware
// version file), which can't be had here: small files built on request from the server's own state.
package cloudstub;

import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class CloudFiles {

    /** Products: type, name, pack version, minimum app version, connect type, icon colour. */
    private static final Object[][] PRODUCTS = {
            {"100", "公共工程", "1", "1", "0", 0x607d8b},
            {"1", "网络摄像机", "1", "1", "2", 0x795548},
            {"1101", "智能插座", "1", "1", "1", 0x4caf50},
            {"1102", "智能开关", "1", "1", "1", 0x2196f3},
            {"1103", "智能灯", "1", "1", "1", 0xff9800},
    };

    private static final Object[][] WEATHER_ICONS = {
            {"sunny", 0xffb300}, {"cloudy", 0xb0bec5}, {"overcast", 0x546e7a}, {"rain", 0x1e88e5},
    };

    private final CloudState state;

    CloudFiles(CloudState state) {
        this.state = state;
    }

    static String productImage(String type) {
        return "images/" + type + ".png";
    }

    private static String packPath(String type) {
        return "100".equals(type) ? "help/global.zip" : "1".equals(type) ? "" : "packs/" + type + ".zip";
    }

    static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (path.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        } else if (path.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (path.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    /** The product/getList rows; image and download_url are relative to the reply's domain. */
    List<Map<String, Object>> productList() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] p : PRODUCTS) {
            String type = (String) p[0];
            out.add(CloudState.row("type", type, "name", p[1], "image", productImage(type), "version", p[2],
                    "minimum_version", p[3], "download_url", packPath(type), "connect_type", p[4]));
        }
        return out;
    }

    /** The file at this path, or null. */
    byte[] get(String path) {
        try {
            for (Object[] p : PRODUCTS) {
                String type = (String) p[0];
                if (path.equals(productImage(type))) {
                    return png((Integer) p[5]);
                }
                if (path.equals(packPath(type)) && !path.isEmpty()) {
                    return "100".equals(type) ? globalPack() : productPack((String) p[1]);
                }
            }
            for (Object[] w : WEATHER_ICONS) {
                if (path.equals("weather/" + w[0] + ".png")) {
                    return png((Integer) w[1]);
                }
            }
            if (path.equals("app/binupd.js")) {
                Map<String, Object> gd = CloudState.row("binname", "GD", "binupdlog", "网关固件 " + state.gatewayFirmware,
                        "verName", state.gatewayFirmware, "url", state.baseUrl + "app/GD_" + state.gatewayFirmware + ".bin");
                return new GsonBuilder().disableHtmlEscaping().create().toJson(CloudState.row("total", 1, "upd", Arrays.asList(gd)))
                        .getBytes(StandardCharsets.UTF_8);
            }
            if (path.equals("app/GD_" + state.gatewayFirmware + ".bin")) {
                // The firmware file served here is only the UTF-8 text "GD " followed by the
                // version, so it carries no firmware image for a gateway to flash.
                return ("GD " + state.gatewayFirmware).getBytes(StandardCharsets.UTF_8);
            }
            if (path.equals("app/ucanwell.apk")) {
                // This ".apk" is a plain zip holding only release.txt with the version code and
                // news. It has no manifest or code, so Android cannot install it, unlike the real
                // app package.
                return zip("release.txt", "versionCode=" + state.appVersion + "\n" + state.appNews + "\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static byte[] productPack(String name) throws IOException {
        return zip("view_zh-cn/index.html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name
                        + "</title>\n<script src=\"../../global/js/common.js\"></script></head>\n<body><h3>" + name
                        + "</h3><p id=\"state\">-</p>\n"
                        + "<button onclick=\"dtCall('send_command&action=DT_TURN_ON')\">开</button>\n"
                        + "<button onclick=\"dtCall('send_command&action=DT_TURN_OFF')\">关</button>\n</body></html>\n",
                // the commands are the plug's type 10 frames (SimulatedSmartPlug.handleFrame): 10 03 switches
                "config/device.json", "{\"setting\":{\"refresh\":{\"index\":[\"power\"]}},\"command\":{\n"
                        + "\"DT_TURN_ON\":{\"type\":\"10\",\"data\":\"00000000000000000010030000010000000000000000000000000000\"},\n"
                        + "\"DT_TURN_OFF\":{\"type\":\"10\",\"data\":\"00000000000000000010030000000000000000000000000000000000\"},\n"
                        + "\"DT_QUERY\":{\"type\":\"10\",\"data\":\"00000000000000000000000000000000000000000000000000000000\"}}}\n",
                "config/title-bar.json", "{\"index\":{\"title_name\":\"dt_device_name\",\"title_name_color\":\"#ffffff\","
                        + "\"back_icon\":\"\",\"back_text\":\"返回\",\"back_text_color\":\"#ffffff\","
                        + "\"backgroud_color\":\"#2196f3\",\"backgroud_icon\":\"\",\"right_icon\":\"\","
                        + "\"right_text\":\"\",\"right_text_color\":\"#ffffff\"}}\n");
    }

    private static byte[] globalPack() throws IOException {
        return zip("js/common.js", "function dtCall(q) { location.href = 'http://dt_jscall/method=' + q; }\n"
                + "function dtNativeCallJs(data) {\n"
                + "  document.getElementById('state').innerHTML = typeof data === 'string' ? data : JSON.stringify(data);\n"
                + "}\n"
                + "function dtNativeCallJsForEmptyData(action) { dtNativeCallJs(action); }\n");
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
