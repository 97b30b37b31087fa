/*
 * Runs a simulated plug on the local network for the whole class. Before each test it stores a
 * plug record for user 7, makes it the current device and opens its page. The tests switch and
 * query the plug through DevicePage and check that the plug itself changed. They also start native
 * features from the page: shake detection, speech, and microphone recording. Robolectric shadows
 * stand in for the accelerometer, the looper clock, the permission grant and the audio source.
 */
package com.brilevan.ucanwell.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.ActivityShowUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import standin.wifiplug.SimulatedSmartPlug;

/** The page of a Wi-Fi smart plug on the LAN: the SDK's scan finds the plug, the page's commands reach it and its replies come back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class WifiPlugPageTest {
    /**
     * The stored device record and the simulated plug are both given this MAC, so the page's
     * commands go to this plug.
     */
    private static final String MAC = "ACCF23000001";
    private static final String USER = "13800000007";
    /**
     * Static, because one plug serves every test in the class.
     */
    private static SimulatedSmartPlug plug;

    private DevicePage page;

    /** Up before the app starts, so the SDK's first scan already finds it. */
    @BeforeClass
    public static void plugIn() throws Exception {
        // 201 is the same type the device record gets in openPage.
        plug = new SimulatedSmartPlug(MAC, 201);
        plug.start();
    }

    @AfterClass
    public static void unplug() {
        plug.stop();
    }

    @Before
    public void openPage() {
        UserTable user = new UserTable();
        user.setUid("7");
        user.setUserName(USER);
        MyApp.getInstance().setCurrentUser(user);
        DeviceTable device = new DeviceTable();
        device.setUid("7");
        device.setMac(MAC);
        device.setType(201);
        device.setAccess(1);
        device.setDeviceName("客厅插座");
        // Stored in the device table as well as set as current, so code that reads the table finds
        // the plug.
        DeviceDao.getInstance().insert(device);
        MyApp.getInstance().setCurrentControlDevice(device);
        ActivityShowUtils.showDeviceWebViewActivity(RuntimeEnvironment.getApplication(),
                "file:///android_asset/trial_1001/view_zh-cn/index.html", "file:///android_asset/trial_1001", false);
        page = new DevicePage();
    }

    @Test
    public void scanFindsThePlugAndThePageSwitchesIt() throws Exception {
        // online 1 shows that the scan found the plug.
        assertEquals("dtNativeCallJs({\"taskId\":\"1\",\"state\":200,\"result\":{\"online\":1}})",
                page.call("1", "get_online"));
        assertEquals("dtNativeCallJs({\"taskId\":\"2\",\"state\":200})", page.call("2", "turn_on"));
        // The plug records the switch command it received, so this shows the command reached it
        // over the network.
        assertTrue(plug.isSwitchOn());
        // the plug's reply is pushed to the page as its new state
        assertEquals("dtNativeCallJs({\"action\":\"ACTION_STATE_UPDATE\",\"result\":{\"online\":1,\"switch\":1}})",
                page.await("\"switch\""));
    }

    @Test
    public void firmwareCheckAsksThePlug() throws Exception {
        // the plug has a newer firmware to install (1)
        assertEquals("dtNativeCallJs({\"taskId\":\"5\",\"state\":200,\"result\":{\"firmware\":1}})",
                page.call("5", "firmware_check"));
    }

    @Test
    public void shakeSpeechAndMicrophoneReachThePage() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before open_shake, so the shake listener has a sensor to
        // register with.
        shadowOf(sensors).addSensor(accelerometer);
        assertEquals("dtNativeCallJs({\"taskId\":\"6\",\"state\":200})", page.call("6", "open_shake"));
        // the phone is shaken: the page is told a moment later
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 0 }).build());
        Thread.sleep(100);
        // The test thread and the main looper both move on 100 ms, so the two readings are apart
        // in either clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 30, 30 }).build());
        // One second of looper time lets the delayed notice run and reach the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The shake is pushed as a state update with an empty result. It is read as the last
        // evaluated script, not through await.
        assertEquals("dtNativeCallJs({\"action\":\"ACTION_STATE_UPDATE\",\"result\":{}})",
                shadowOf((WebView) page.webView).getLastEvaluatedJavascript());

        // the speech engine can't be reached (stand-in): the page is told so
        assertEquals("dtNativeCallJs({\"taskId\":\"7\",\"state\":200})", page.call("7", "open_speech"));
        page.await("ACTION_SPEECH_ERROR");

        // the microphone, the first time: the system asks and the person allows it
        final AtomicInteger reads = new AtomicInteger();
        // Each read is counted and reported as a full buffer, so recording can be seen running
        // without a microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return size;
            }
        });
        page.call("8", "open_microphone");
        String[] mic = { Manifest.permission.RECORD_AUDIO };
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic);
        // The grant is made on the shadow application, then the activity's callback is called by
        // hand with the code of its last request. 0 is PackageManager.PERMISSION_GRANTED.
        page.activity.onRequestPermissionsResult(shadowOf(page.activity).getLastRequestedPermission().requestCode, mic, new int[] { 0 });
        // 800 ms of real time for the recording thread to read at least once.
        Thread.sleep(800);
        assertTrue(reads.get() > 0);
        page.call("9", "close_microphone");
        // Gives the recorder time to stop. A count that stays the same over the following second
        // shows that reading stopped.
        Thread.sleep(500);
        int stopped = reads.get();
        Thread.sleep(1000);
        assertEquals(stopped, reads.get());
    }
}
