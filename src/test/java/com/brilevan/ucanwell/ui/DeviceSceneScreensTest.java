/*
 * Checks the XiaoBai add screens and the scene step editor on their own, building each activity
 * with Robolectric and feeding results in by hand, with no cloud involved. Before each test, a
 * user with uid 7 and token tk7 goes into MyApp and the Wi-Fi manager reports the SSID home. That
 * way the QR test can read all of these back from the code drawn on step two.
 */
package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.bean.SceneDevice;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.brilevan.ucanwell.start.AppDriver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device and scene screens: XiaoBai add flow and the scene step editor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class DeviceSceneScreensTest {

    @Before
    public void signedInOnWifi() {
        UserTable user = new UserTable();
        user.setUid("7");
        user.setToken("tk7");
        MyApp.getInstance().setCurrentUser(user);
        // ShadowWifiInfo builds connection info that the shadowed WifiManager then returns, giving
        // the add flow a current SSID of home.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void xiaoBaiQrCarriesWifiAndAccount() throws Exception {
        Activity one = Robolectric.buildActivity(XiaoBaiAddStepOneActivity_.class).setup().get();
        ((EditText) one.findViewById(R.id.et_password)).setText("pw1");
        one.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(one).getNextStartedActivity();
        assertEquals(XiaoBaiAddStepTwoActivity_.class.getName(), next.getComponent().getClassName());

        Activity two = Robolectric.buildActivity(XiaoBaiAddStepTwoActivity_.class, next).setup().get();
        ImageView qrView = (ImageView) two.findViewById(R.id.iv_qr_code);
        // the code is drawn off the main thread and handed back to it
        AppDriver.await("the QR code", () -> qrView.getDrawable() != null, AppDriver.IDLE);
        Bitmap qr = ((BitmapDrawable) qrView.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, which RGBLuminanceSource takes to
        // rebuild the image for ZXing's QRCodeReader.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // The decoded text is JSON: ssid from the Wi-Fi, psw from the typed password, and the
        // current user's uid and token under data.
        JSONObject json = JSON.parseObject(text);
        assertEquals("home", json.getString("ssid"));
        assertEquals("pw1", json.getString("psw"));
        assertEquals("7", json.getJSONObject("data").getString("uid"));
        assertEquals("tk7", json.getJSONObject("data").getString("token"));
    }

    @Test
    public void xiaoBaiNeedsAPassword() {
        Activity one = Robolectric.buildActivity(XiaoBaiAddStepOneActivity_.class).setup().get();
        // With the password field left empty, next must start nothing and show the
        // wifi_pwd_can_not_empty toast.
        one.findViewById(R.id.btn_next).performClick();
        assertNull(shadowOf(one).getNextStartedActivity());
        assertEquals(one.getString(R.string.wifi_pwd_can_not_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sceneStepReturnsChosenDeviceCommandAndDelay() {
        Activity a = Robolectric.buildActivity(AddSceneDeviceActivity_.class).setup().get();
        a.findViewById(R.id.ll_whoops).performClick();
        // ll_whoops asks for a device; the reply is handed in with receiveResult, the way
        // ChooseDeviceActivity_ would return it.
        Intent choose = shadowOf(a).getNextStartedActivity();
        assertEquals(ChooseDeviceActivity_.class.getName(), choose.getComponent().getClassName());
        DeviceTable plug = new DeviceTable();
        plug.setMac("AA:BB");
        plug.setType(3);
        plug.setDeviceName("插座");
        shadowOf(a).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("key_device", plug));

        // Power off and 5 seconds become the step's command DT_TURN_OFF and its time 5, while the
        // int type 3 comes back as the string 3.
        a.findViewById(R.id.check_power_off).performClick();
        a.findViewById(R.id.check_5_seconds).performClick();
        a.findViewById(R.id.complete).performClick();

        // complete returns the step as a serializable SceneDevice under key_device, the same extra
        // CloudSceneJobsTest hands to AddSceneActivity.
        SceneDevice step = (SceneDevice) shadowOf(a).getResultIntent().getSerializableExtra("key_device");
        assertEquals("AA:BB", step.getMac());
        assertEquals("3", step.getType());
        assertEquals("DT_TURN_OFF", step.getCommand());
        assertEquals("5", step.getTime());
    }

    @Test
    public void sceneStepNeedsAFunction() {
        Activity a = Robolectric.buildActivity(AddSceneDeviceActivity_.class).setup().get();
        DeviceTable plug = new DeviceTable();
        plug.setMac("AA:BB");
        plug.setType(3);
        a.findViewById(R.id.ll_whoops).performClick();
        Intent choose = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("key_device", plug));
        // 开 is checked at first; tapping it again leaves neither 开 nor 关
        a.findViewById(R.id.check_power_on).performClick();
        // With no function checked, complete shows the please_select_function toast and the screen
        // stays open.
        a.findViewById(R.id.complete).performClick();
        assertEquals(a.getString(R.string.please_select_function), ShadowToast.getTextOfLatestToast());
        assertEquals(false, a.isFinishing());
    }
}
