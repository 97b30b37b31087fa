package com.brilevan.ucanwell.view.webview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.brilevan.ucanwell.ui.DeviceWebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** A device page opened as ActivityShowUtils opens it; records every call the native side makes into the page. */
public class DevicePage {
    final DeviceWebViewActivity activity;
    final DtWebView webView;
    final List<String> pushed = new ArrayList<String>();

    /** Takes the page the app just asked to start (ActivityShowUtils.showDeviceWebViewActivity). */
    DevicePage() {
        this(Robolectric.buildActivity(DeviceWebViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get());
    }

    /** A page the app has open (AppDriver's top screen). */
    public DevicePage(DeviceWebViewActivity activity) {
        this.activity = activity;
        webView = activity.getDtWebPage().getWebView();
    }

    private String last() {
        return shadowOf((WebView) webView).getLastEvaluatedJavascript();
    }

    /** Runs the main looper one task at a time until a call into the page contains the text. */
    public String await(String text) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // up to 30 s: the machine may be busy
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            for (String js : pushed) {
                if (js.contains(text)) {
                    pushed.remove(js);
                    return js;
                }
            }
            while (!looper.isIdle()) {
                String before = last();
                looper.runOneTask();
                String after = last();
                if (after != null && !after.equals(before)) {
                    pushed.add(after);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the page got no call with " + text + "; it got " + pushed);
    }

    /** What the page does to call native code: load a dt_jscall URL. Returns the answer to that task. */
    public String call(String taskId, String method, String... args) throws InterruptedException {
        StringBuilder url = new StringBuilder("http://dt_jscall/method=" + method + "&action=DT_" + method.toUpperCase()
                + "&taskId=" + taskId);
        for (int i = 0; i < args.length; i++) {
            url.append("&arg").append(i).append('=').append(args[i]);
        }
        ShadowWebView shadow = shadowOf((WebView) webView);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url.toString()));
        return await("\"taskId\":\"" + taskId + "\"");
    }
}
