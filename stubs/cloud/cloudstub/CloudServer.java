// Stand-in for the app's cloud server (everything under Constants.URL_BASE), which can't be had here:
// a small HTTP server on 127.0.0.1 that checks the app's signs and answers from the state in CloudState.
package cloudstub;

import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.utils.MD5Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(int)} (0 = a free port): it points Constants.URL_BASE (and the system
 * property ucanwell.url_base) at the server and returns the base URL, e.g. "http://127.0.0.1:8765/".
 */
public final class CloudServer {

    /** Paths signed the old way: MD5(PRODUCT_ID + these values in order + rtime + SIGN_EXTRA). */
    private static final Map<String, List<String>> OLD_SIGN = new HashMap<>();
    static {
        OLD_SIGN.put("system/checkUpdate", Arrays.asList("version", "mac"));
        OLD_SIGN.put("user/getUserAllDevice", Arrays.asList("uid", "token"));
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static CloudState sState;
    private static String sBaseUrl;

    private CloudServer() {
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with a fresh state, points the app at it. */
    private static int sLastPort;

    public static synchronized String start(int port) throws IOException {
        stop();
        // a restart keeps the port: the app's request classes keep the base URL they were loaded with
        if (port == 0 && sLastPort != 0) {
            port = sLastPort;
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sLastPort = sServer.getAddress().getPort();
        sBaseUrl = "http://127.0.0.1:" + sLastPort + "/";
        sState = new CloudState(sBaseUrl);
        sExecutor = Executors.newCachedThreadPool();
        sServer.setExecutor(sExecutor);
        sServer.createContext("/", CloudServer::handle);
        sServer.start();
        System.setProperty("ucanwell.url_base", sBaseUrl);
        System.setProperty("ucanwell.gateway_version_base", sBaseUrl);
        Constants.URL_BASE = sBaseUrl;
        log("started at " + sBaseUrl + " (gateway account " + sState.gatewayUser + ")");
        return sBaseUrl;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
            log("stopped");
        }
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    /** The running server's state (its users, devices, gateways...). */
    public static CloudState state() {
        return sState;
    }

    static void log(String text) {
        System.out.println("[cloud] " + text);
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("index.php/")) {
                path = path.substring("index.php/".length());
            }
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod()) && !path.isEmpty()) {
                byte[] file;
                synchronized (sState) {
                    file = sState.file(path);
                }
                if (file == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, CloudFiles.contentType(path), file);
                }
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] upload = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                upload = parseMultipart(body, contentType, params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Map<String, Object> reply;
            try {
                checkSign(path, params);
                synchronized (sState) {
                    reply = sState.call(path, params, upload);
                }
            } catch (CloudState.Refused r) {
                reply = CloudState.error(r.code, r.getMessage());
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String json = GSON.toJson(reply);
            log(path + " " + reply.get("errcode") + " " + reply.get("errmsg"));
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Checks the sign the app sends, in the scheme of the path; a bad or missing one is refused. */
    static void checkSign(String path, Map<String, String> params) throws CloudState.Refused {
        String sign = params.get("sign");
        String expected;
        List<String> oldOrder = OLD_SIGN.get(path);
        if (oldOrder != null) {
            StringBuilder text = new StringBuilder(Constants.PRODUCT_ID);
            for (String key : oldOrder) {
                text.append(params.get(key));
            }
            text.append(params.get("rtime")).append(Constants.SIGN_EXTRA);
            expected = MD5Utils.stringToMD5(text.toString());
        } else {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                if (!"sign".equals(e.getKey())) {
                    text.append(e.getKey()).append('=').append(e.getValue()).append('&');
                }
            }
            text.append("key=").append(Constants.SIGN_EXTRA);
            expected = MD5Utils.stringToMD5(text.toString());
        }
        if (sign == null || !sign.equalsIgnoreCase(expected)) {
            throw new CloudState.Refused(CloudState.ERR_SIGN, "签名错误");
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Reads the text parts into params and returns the bytes of the (last) file part. */
    private static byte[] parseMultipart(byte[] body, String contentType, Map<String, String> params) {
        String boundary = contentType.replaceFirst(".*boundary=", "").replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                file = bytes;
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
