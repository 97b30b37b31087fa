package com.brilevan.ucanwell.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/**
 * Drives the app as a person would, inside Robolectric: starts the manifest's launcher activity,
 * follows the activities the app starts and finishes, describes the screen and acts on what is in sight
 * as a finger, the camera or a page's script does.
 */
public class AppDriver {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private android.widget.Toast lastToast;

    /** Starts the launcher activity the manifest declares. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        start(main.setClassName(app, found.get(0).activityInfo.name));
        settle();
        return top();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the main looper, then starts what the app asked to start and drops finished screens. */
    public void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                changed = true;
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    allow(next);
                    changed = true;
                    continue;
                }
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                    camera(next);
                    changed = true;
                    continue;
                }
                if (next.getComponent() == null) {
                    System.out.println("(not followed: " + next + ")");
                    continue;
                }
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                start(next);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    stack.remove(i);
                    c.pause().stop().destroy();
                    changed = true;
                    if (i > 0) {
                        deliverResult(c.get(), stack.get(i - 1).get());
                    }
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** A started service as the system runs it: created once, each start handed to onStartCommand. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, 0);
    }

    /** A screen started for a result hands its result to the screen (or fragment) that asked, as on a phone. */
    private static void deliverResult(Activity finished, Activity caller) {
        try {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        } catch (NullPointerException e) {
            if (e.getMessage() == null || !e.getMessage().startsWith("No intent matches")) {
                throw e;
            }
            // started with startActivity: no result to hand on
        }
    }

    /** The camera app takes a picture: written where the asker said (EXTRA_OUTPUT), else kept in the gallery, whose uri it hands back. */
    private void camera(Intent request) throws Exception {
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out != null) {
            // a content: uri (the system swaps the asker's file: uri for the media store's) names its file in the media store
            String path = out.getPath();
            if ("content".equals(out.getScheme())) {
                try (Cursor c = app.getContentResolver().query(out, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
                    path = c.moveToFirst() ? c.getString(0) : null;
                }
            }
            try (OutputStream file = new FileOutputStream(path)) {
                picture(file);
            }
        }
        Uri taken = out != null ? out : photo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/IMG_" + System.currentTimeMillis() + ".jpg"));
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, out != null ? null : new Intent().setData(taken));
        System.out.println("(camera: a picture, " + taken + ")");
    }

    /** A photo in the gallery: a JPEG file, which the media store's scanner lists; returns its uri. */
    public Uri photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream jpeg = new FileOutputStream(file)) {
            picture(jpeg);
        }
        return app.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", file.getAbsolutePath(), null)
                .getParcelable(Intent.EXTRA_STREAM);
    }

    private static void picture(OutputStream out) {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.rgb(70, 130, 180));
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** The person closes the app (every screen goes) and opens it again from the launcher. */
    public Activity restart() throws Exception {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            c.get().finish();
            c.pause().stop().destroy();
        }
        return launch();
    }

    /** The person answers the system's permission question with "allow"; the answer goes to the screen that asked. */
    private void allow(Intent request) {
        String[] perms = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        Activity asker = top();
        if (asker == null) {
            return; // asked by a screen the driver did not start
        }
        for (int i = stack.size() - 1; i >= 0 && shadowOf(asker).getLastRequestedPermission() == null; i--) {
            asker = stack.get(i).get(); // a screen it started (e.g. the gesture lock) may cover it
        }
        int code = shadowOf(asker).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(perms);
        int[] results = new int[perms.length];
        asker.onRequestPermissionsResult(code, perms, results);
        System.out.println("(allowed: " + String.join(", ", perms) + ")");
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Signs in as an earlier sign-in leaves the phone: the SDK's login to the cloud, the user stored and current. */
    public UserTable signIn(String username, String password) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        UserManager.loginUser(username, password, new DTIOperateCallback() {
            @Override
            public void onSuccess(Object result, int code) {
                answer[0] = (JSONObject) result;
            }

            @Override
            public void onFail(Object error, int code, String message) {
            }
        });
        await("the cloud's answer to the sign-in of " + username, () -> answer[0] != null);
        JSONObject data = answer[0].getJSONObject("data");
        UserTable user = new UserTable();
        user.setUid(data.getString("uid"));
        user.setToken(data.getString("token"));
        user.setUserName(username);
        user.setType(1);
        UserDao.getInstance().insert(user);
        MyApp.getInstance().setCurrentUser(user);
        return user;
    }

    /** Lets time pass: the clock of the main looper and, for the network threads, real time. */
    public void waitSeconds(double seconds) throws Exception {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Lets time pass (waitSeconds) until done holds; fails there, naming what was awaited, if it never does. */
    public void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        await(what, done, () -> waitSeconds(0.1));
    }

    /** What runs between two looks at an awaited condition: time passes, the main looper runs. */
    public interface Step {
        void run() throws Exception;
    }

    /** A step for a test without a driver: 10 ms of real time for the other threads, then the main looper's due tasks. */
    public static final Step IDLE = () -> {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    };

    /**
     * Runs step until done holds, for up to 30 s (the machine may be busy); a condition that throws has not
     * come yet. Fails, naming what was awaited, if it never comes.
     */
    public static void await(String what, java.util.concurrent.Callable<Boolean> done, Step step) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        for (Exception last = null; ; step.run()) {
            try {
                if (Boolean.TRUE.equals(done.call())) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 30 s for " + what, last);
            }
        }
    }

    /** The open dialog, if any: one whose activity has gone went with its window, one of a screen below stays below. */
    private Dialog openDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() || d.getWindow() == null || !onTop(d.getContext()) ? null : d;
    }

    /** The open popup window's view, if any, as the open dialog. */
    private View openPopup() {
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p == null || !p.isShowing() || !onTop(p.getContentView().getContext()) ? null : p.getContentView().getRootView();
    }

    private boolean onTop(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return !(c instanceof Activity && (((Activity) c).isFinishing() || c != top()));
    }

    private View root() {
        View p = openPopup();
        Dialog d = openDialog();
        if (p != null || d != null) {
            return p != null ? p : d.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** The view with this id name (or else the view showing this text), in sight first, in an open dialog first. */
    public View find(String idName) {
        int id = idOf(idName);
        View v = inSight(idName);
        View root = root();
        if (v == null && id != 0 && root != null) {
            v = root.findViewById(id);
        }
        if (v == null && top() != null && id != 0) {
            v = top().getWindow().getDecorView().findViewById(id);
        }
        if (v == null && root != null) {
            v = withText(root, idName);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view with id or text " + idName + " on this screen");
        }
        return v;
    }

    private int idOf(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(idName, "id", "android");
    }

    /**
     * The view the person sees with this id (the first) or else this text (the one on top), in an open dialog
     * first; "ID@N" is the N-th in sight (from 1, in the screen's order).
     */
    private View inSight(String idName) {
        int at = idName.lastIndexOf('@');
        int n = at > 0 && idName.substring(at + 1).matches("[1-9][0-9]*") ? Integer.parseInt(idName.substring(at + 1)) : 0;
        String name = n > 0 ? idName.substring(0, at) : idName;
        int id = idOf(name);
        for (View root : new View[] { root(), top() == null ? null : top().getWindow().getDecorView() }) {
            for (int byId = id != 0 ? 1 : 0; root != null && byId >= 0; byId--) {
                List<View> found = new ArrayList<>();
                inSight(root, byId == 1 ? id : 0, name, found);
                // by id the first one, by text the last drawn: the view on top
                int i = n > 0 ? n - 1 : byId == 1 ? 0 : found.size() - 1;
                if (i >= 0 && i < found.size()) {
                    return found.get(i);
                }
            }
        }
        return null;
    }

    private static void inSight(View v, int id, String text, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (id != 0 ? v.getId() == id : v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            if (v.getGlobalVisibleRect(new Rect())) {
                out.add(v);
            }
            return;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            inSight(((ViewGroup) v).getChildAt(i), id, text, out);
        }
    }

    /** The view in sight, the lists and pages on screen scrolled on (as a finger does) until it shows, past the end back up. */
    private View reach(String idName) throws Exception {
        int way = 1;
        for (int turn = 0; turn < 60; turn++) {
            View v = inSight(idName);
            if (v != null) {
                return v;
            }
            if (turn == 0) {
                // a screen just opened is laid out at its first frames
                frames(root(), 3);
                continue;
            }
            List<View> lists = new ArrayList<>();
            scrollable(root(), lists, way);
            if (lists.isEmpty() && way == 1) {
                scrollable(root(), lists, way = -1);
            }
            if (lists.isEmpty()) {
                break;
            }
            for (View list : lists) {
                // scrolled on by half its height, as a finger on its empty edge would, so no control in it is touched
                int half = way * list.getHeight() / 2;
                if (list instanceof android.widget.AbsListView) {
                    ((android.widget.AbsListView) list).scrollListBy(half);
                } else {
                    list.scrollBy(0, half);
                }
            }
            frames(root(), 3);
        }
        throw new IllegalArgumentException("no view with id or text " + idName + " in sight");
    }

    private static void scrollable(View v, List<View> out, int way) {
        if (v == null || v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v.canScrollVertically(way)) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scrollable(((ViewGroup) v).getChildAt(i), out, way);
        }
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (!c.isClickable() && c.getParent() instanceof View) {
                c = (View) c.getParent();
            }
            return c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            // last drawn first: the view on top wins
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger on what shows of the view (a list row: the row), lifted at once. */
    public void tap(String idName) throws Exception {
        View v = reach(idName);
        for (View x = v; x.getParent() instanceof View; x = (View) x.getParent()) {
            if (x.getParent() instanceof TabHost && ((TabHost) x.getParent()).indexOfChild(x) > 0) {
                // Robolectric's TabHost keeps each tab's indicator as its own child, after its content
                TabHost host = (TabHost) x.getParent();
                host.setCurrentTab(host.indexOfChild(x) - 1);
                settle();
                return;
            }
        }
        finger(v, 0, 0, 50);
    }

    /** A finger held on the view: a long press. */
    public void hold(String idName) throws Exception {
        finger(reach(idName), 0, 0, ViewConfiguration.getLongPressTimeout() + 200);
    }

    /** A finger put on the view, drawn dx, dy pixels across the screen, at rest, then lifted. */
    public void swipe(String idName, float dx, float dy) throws Exception {
        finger(reach(idName), dx, dy, 200);
    }

    private void finger(View v, float dx, float dy, long ms) throws Exception {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        float x = r.exactCenterX(), y = r.exactCenterY();
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        if (dx != 0 || dy != 0) {
            // at rest before it is lifted: a drag, not a fling
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // the screen's frames for half a second: a list's item click follows the pressed state, pages settle
        frames(root, 30);
        settle();
    }

    /** The screen's next frames, 16 ms apart: layout, then drawing (where pages and swipes move on). */
    private static void frames(View root, int count) {
        Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(screen);
        }
    }

    /** The open scan screen's camera reads this text. */
    public void scan(String text) throws Exception {
        if (!(top() instanceof QRCodeView.Delegate)) {
            throw new IllegalStateException("no scan screen is open");
        }
        ((QRCodeView.Delegate) top()).onScanQRCodeSuccess(text);
        settle();
    }

    /** The open page's script calls the app (loads http://dt_jscall/QUERY); returns what the app hands back to the page. */
    public List<String> js(String query) throws Exception {
        WebView page = webView(top().getWindow().getDecorView());
        if (page == null) {
            throw new IllegalStateException("no page is open");
        }
        ShadowWebView shadow = shadowOf(page);
        String last = shadow.getLastEvaluatedJavascript();
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://dt_jscall/" + query);
        List<String> answers = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            while (!looper.isIdle()) {
                looper.runOneTask();
                String now = shadow.getLastEvaluatedJavascript();
                if (now != null && !now.equals(last)) {
                    answers.add(last = now);
                }
            }
        }
        settle();
        return answers;
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Puts the phone on the Wi-Fi network with this name, which the phone announces; the simulated plug is reached on its own network only. */
    public void wifi(String ssid) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        System.setProperty("wifiplug.phone_network", ssid);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        settle();
    }

    /** The phone shaken: its accelerometer reads a jolt after a still moment; returns what an open page is told within 2 s. */
    public List<String> shake() throws Exception {
        WebView view = top() == null ? null : webView(top().getWindow().getDecorView());
        ShadowWebView page = view == null ? null : shadowOf(view);
        String last = page == null ? null : page.getLastEvaluatedJavascript();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
        Thread.sleep(100);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 25, 25, 9.8f }).build());
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < 20 && answers.isEmpty(); i++) {
            waitSeconds(0.1);
            if (page != null && page.getLastEvaluatedJavascript() != last) {
                answers.add(last = page.getLastEvaluatedJavascript()); // a new call, though its text may repeat the last
            }
        }
        return answers;
    }

    /** A XiaoBai patch pairs: it reads the QR on the screen (ssid, psw, uid, token) and binds itself through the cloud. */
    public void xiaobai() throws Exception {
        android.widget.ImageView shown = (android.widget.ImageView) find("iv_qr_code");
        await("the QR code, drawn off the main thread", () -> shown.getDrawable() != null);
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        String text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, pixels))),
                // the code alone on its screen: a pure code (the finder search misses some 2-pixel module codes)
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        System.out.println("(xiaobai read: " + text + ")");
        JSONObject data = new JSONObject(text).getJSONObject("data");
        cloudstub.CloudServer.state().bindXiaoBai(data.getString("uid"), data.getString("token"),
                String.format("AC%06X", new java.util.Random().nextInt(0x1000000)));
        waitSeconds(0.2);
    }

    /**
     * A sensor of the simulated gateway trips, or its door lock is opened with its code at the door: the gateway
     * reports it to the phone and uploads its record (an alarm, or the opening) to the cloud.
     */
    public void sensor(String name) throws Exception {
        int uid = com.eltezo.zllctl.Serial.tripSensor(name);
        if (uid < 0) {
            throw new IllegalArgumentException("no sensor " + name + " on the gateway");
        }
        cloudstub.CloudServer.state().addSensorWarning("" + uid,
                com.eltezo.zllctl.Serial.isDoorLock(uid) ? "密码开门" : name + "报警", "3.3");
        waitSeconds(0.2);
    }

    public void type(String idName, String text) throws Exception {
        ((EditText) find(idName)).setText(text);
        settle();
    }

    public void back() throws Exception {
        Dialog d = openDialog();
        View p = openPopup();
        if (p != null) {
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (d != null) {
            d.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** The top screen: activity, open dialog or popup, new toast, each visible text with its view id, the images shown. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity a = top();
        out.append("== ").append(a == null ? "(no activity)" : a.getClass().getName()).append('\n');
        Dialog d = openDialog();
        if (a != null) {
            texts(a.getWindow().getDecorView(), out);
        }
        if (d != null) {
            out.append("-- dialog ").append(d.getClass().getSimpleName()).append('\n');
            texts(d.getWindow().getDecorView(), out);
        }
        View p = openPopup();
        if (p != null) {
            out.append("-- popup\n");
            texts(p, out);
        }
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t != null && t != lastToast) {
            lastToast = t;
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
        String id = v.getId() > 0 ? idName(v.getId()) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        String checked = v instanceof Checkable && ((Checkable) v).isChecked() ? " (checked)" : "";
        if (text != null && text.length() > 0) {
            out.append("  ").append(id == null ? "-" : id).append(": ").append(text).append(checked).append('\n');
        } else if (id != null && (v.isClickable() || v.isFocusable() || v instanceof Checkable || !drawn(v).isEmpty())) {
            out.append("  ").append(id).append(" [").append(v.getClass().getSimpleName()).append("]").append(checked)
                    .append(drawn(v)).append('\n');
        }
    }

    /** The drawable resources the view shows: an image view's image, a background, e.g. " @drawable/switch_on". */
    private String drawn(View v) {
        StringBuilder out = new StringBuilder();
        android.graphics.drawable.Drawable[] shown = { v instanceof ImageView ? ((ImageView) v).getDrawable() : null, v.getBackground() };
        for (int i = 0; i < 2; i++) {
            // a bitmap drawable made without a bitmap (e.g. new BitmapDrawable()) comes from no resource
            boolean none = shown[i] == null || shown[i] instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) shown[i]).getBitmap() == null;
            int res = none ? 0 : shadowOf(shown[i]).getCreatedFromResId();
            String type = res > 0 ? app.getResources().getResourceTypeName(res) : "";
            // a background that only changes when pressed or checked, or the system's own, is left out
            if (i == 1 && (shown[i] instanceof android.graphics.drawable.StateListDrawable
                    || res > 0 && "android".equals(app.getResources().getResourcePackageName(res)))) {
                continue;
            }
            if (type.equals("drawable") || type.equals("mipmap")) {
                out.append(i == 0 ? " @" : " background @").append(type).append('/').append(app.getResources().getResourceEntryName(res));
            }
        }
        return out.toString();
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }
}
