/*
 * Starts the local cloud server, signs in the demo account and opens the device page for a lock
 * device that has no device id yet. Through dt_jscall URLs it checks that bind_device gives the
 * device an id, and that remote open and the status query then succeed. A separate test checks
 * that a device id the server never issued is refused with 400. call works the same way as in the
 * bridge test: it hands the URL to the WebViewClient, then idles the main looper until new
 * JavaScript is evaluated or about 30 s pass.
 */
package com.brilevan.ucanwell.view.webview;

import com.brilevan.ucanwell.start.AppDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;



import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.DeviceWebViewActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import cloudstub.CloudServer;
import cloudstub.CloudState;

/** The page binds its device and opens the cloud smart lock, through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class DtLockPageTest {

    private DtWebView webView;
    /**
     * Kept as a field so tests can read the id bind_device sets and can plant one the server does
     * not know.
     */
    private DeviceTable device;

    @Before
    public void openLockPage() throws Exception {
        CloudServer.start(0);
        UserTable user = new AppDriver().signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        device = new DeviceTable();
        device.setMac("A0B1C2D3E4F5");
        device.setType(301);
        device.setDeviceName("大门智能锁");
        // Setting the device before the activity is built means the page opens for this device.
        MyApp.getInstance().setCurrentControlDevice(device);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceWebViewActivity.class);
        intent.putExtra("extra_web_url", "file:///android_asset/trial_1001/view_zh-cn/index.html");
        intent.putExtra("extra_page_path", "index");
        intent.putExtra("extra_product_files_dir", "file:///android_asset/trial_1001");
        webView = Robolectric.buildActivity(DeviceWebViewActivity.class, intent).setup().get().getDtWebPage().getWebView();
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    private String call(String url) throws InterruptedException {
        ShadowWebView shadow = shadowOf((WebView) webView);
        // Only script that differs from this snapshot counts as the answer to this URL.
        String before = shadow.getLastEvaluatedJavascript();
        // The client must take the URL as a bridge call, returning true, and not load it as a
        // page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // 3000 rounds of 10 ms, about 30 s, with the main looper idled each round so the posted
        // answer is evaluated.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && !js.equals(before)) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the page got no answer to " + url);
    }

    @Test
    public void pageBindsTheDeviceThenOpensTheLock() throws Exception {
        assertEquals("dtNativeCallJs({\"taskId\":\"1\",\"state\":200})",
                call("http://dt_jscall/method=bind_device&action=DT_BIND&taskId=1"));
        // bind_device stores the id on this same DeviceTable object, the one MyApp holds as the
        // current control device.
        assertNotNull(device.getDeviceId());

        assertEquals("dtNativeCallJs({\"taskId\":\"2\",\"state\":200})",
                call("http://dt_jscall/method=lock_remote_open&action=DT_LOCK&taskId=2"));
        // After the remote open, the status query answers with status 1.
        assertEquals("dtNativeCallJs({\"taskId\":\"3\",\"state\":200,\"result\":{\"status\":1}})",
                call("http://dt_jscall/method=lock_query_status&action=DT_LOCK&taskId=3"));
    }

    @Test
    public void lockOfADeviceNotBoundIsRefused() throws Exception {
        // The id is set directly, without binding, so the server has never issued it and
        // lock_remote_open gets 400.
        device.setDeviceId("999999");
        assertEquals("dtNativeCallJs({\"taskId\":\"4\",\"state\":400})",
                call("http://dt_jscall/method=lock_remote_open&action=DT_LOCK&taskId=4"));
    }
}
