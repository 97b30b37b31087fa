/*
 * Opens DeviceWebViewActivity straight from an intent for a bundled page, with a current user and
 * device set in MyApp and no server. It then exercises the URL bridge. call hands a dt_jscall URL
 * to the page's WebViewClient and waits for the next JavaScript the native side evaluates, which
 * is the dtNativeCallJs answer. The tests cover a method whose arguments change the title bar and
 * the right-hand button, and a method that reads the device name. They also cover the codes for a
 * missing argument and for an unknown method, and check that other URLs are left for the WebView
 * to load.
 */
package com.brilevan.ucanwell.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.DeviceWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The device page calls native code with dt_jscall URLs and gets each answer back through dtNativeCallJs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class DtJsCallBridgeTest {

    private DeviceWebViewActivity activity;
    private DtWebView webView;

    @Before
    public void openPage() {
        UserTable user = new UserTable();
        user.setUid("7");
        MyApp.getInstance().setCurrentUser(user);
        DeviceTable device = new DeviceTable();
        device.setMac("AABBCCDDEEFF");
        device.setDeviceName("客厅插座");
        MyApp.getInstance().setCurrentControlDevice(device);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceWebViewActivity.class);
        intent.putExtra("extra_web_url", "file:///android_asset/trial_1001/view_zh-cn/index.html");
        intent.putExtra("extra_page_path", "index");
        intent.putExtra("extra_product_files_dir", "file:///android_asset/trial_1001");
        activity = Robolectric.buildActivity(DeviceWebViewActivity.class, intent).setup().get();
        // The DtWebView comes from the activity's page, so its shadow is the one that records what
        // the native side evaluates.
        webView = activity.getDtWebPage().getWebView();
    }

    /** What the page loads: the WebViewClient takes the URL and the answer comes back to the page. */
    private String call(String url) throws InterruptedException {
        ShadowWebView shadow = shadowOf((WebView) webView);
        // An answer counts only when it differs from this snapshot, so a script left over from an
        // earlier call is not taken as this call's answer.
        String before = shadow.getLastEvaluatedJavascript();
        // true means the client took the URL as a bridge call instead of loading it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Up to 3000 rounds of about 10 ms each, so roughly 30 s. The sleep gives other threads
        // time to post the answer onto the main looper.
        for (int i = 0; i < 3000; i++) {
            // Runs every task queued on the main looper, which is where the answer gets evaluated
            // into the page.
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
    public void methodRunsWithItsArgumentsAndAnswersThePage() throws Exception {
        // The title arrives percent-encoded as UTF-8 and must reach the title view decoded. The
        // colour is six hex digits with no '#'.
        String js = call("http://dt_jscall/method=set_title&action=DT_TITLE&taskId=7&title=%E5%8F%B0%E7%81%AF&color=ff0000");
        // A method with no result answers with only its task id and state 200.
        assertEquals("dtNativeCallJs({\"taskId\":\"7\",\"state\":200})", js);
        assertEquals("台灯", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        js = call("http://dt_jscall/method=get_device_name&action=DT_NAME&taskId=8");
        // A method with a result adds a result object. Here the name is the one given to the
        // current control device in openPage.
        assertEquals("dtNativeCallJs({\"taskId\":\"8\",\"state\":200,\"result\":{\"text\":\"客厅插座\"}})", js);

        // a text button with its normal and pressed colours
        call("http://dt_jscall/method=show_right_top_button&action=DT_BUTTON&taskId=11&type=2&text=Edit&colors=ffffff-cccccc");
        TextView button = (TextView) activity.findViewById(R.id.right_top_button_text);
        assertTrue(button.isShown());
        assertEquals("Edit", button.getText().toString());
        // The six-digit colours gain full alpha, so ffffff becomes 0xffffffff.
        assertEquals(0xffffffff, button.getCurrentTextColor());
        // The pressed-state colour comes from the part of colors after the '-'.
        assertEquals(0xffcccccc, button.getTextColors().getColorForState(new int[] { android.R.attr.state_pressed }, 0));
    }

    @Test
    public void missingArgumentsAndUnknownMethodsAreAnsweredWithTheirCodes() throws Exception {
        // set_title with a title but no color is answered with 102, so color counts as a required
        // argument.
        assertEquals("dtNativeCallJs({\"taskId\":\"9\",\"state\":102})",
                call("http://dt_jscall/method=set_title&action=DT_TITLE&taskId=9&title=x"));
        // A method name the bridge does not know is answered with 100.
        assertEquals("dtNativeCallJs({\"taskId\":\"10\",\"state\":100})",
                call("http://dt_jscall/method=no_such_method&action=X&taskId=10"));
    }

    @Test
    public void otherUrlsAreLoadedAsPages() {
        // A plain page URL returns false, so the WebView loads it as a page.
        assertTrue(!shadowOf((WebView) webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "file:///android_asset/trial_1001/view_zh-cn/help.html"));
    }
}
