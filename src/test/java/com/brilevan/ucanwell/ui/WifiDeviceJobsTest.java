package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;



import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.business.ProductInfoBusiness;

import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;

import com.brilevan.ucanwell.start.AppDriver;
import com.brilevan.ucanwell.view.webview.DevicePage;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;

import cloudstub.CloudServer;
import standin.wifiplug.SimulatedSmartPlug;

/** Wi-Fi device jobs: my devices, adding one (catalogue, pack, provisioning), failure, QR bind. */
@RunWith(RobolectricTestRunner.class)
public class WifiDeviceJobsTest {

    private final AppDriver app = new AppDriver();
    private SimulatedSmartPlug plug;

    @Before
    public void signIn() throws Exception {
        CloudServer.start(0);
        app.signIn("88888888", "88888888");
        // the phone is on the Wi-Fi network "home"
        Application a = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // a phone that stored no Wi-Fi device yet (the app's database outlives a test here)
        for (DeviceTable stored : DeviceDao.getInstance().getBindingDeviceByUid(MyApp.getInstance().getCurrentUser().getUid())) {
            DeviceDao.getInstance().delete(stored);
        }
    }

    @After
    public void stop() {
        if (plug != null) {
            plug.stop();
        }
        CloudServer.stop();
    }

    private void launch() throws Exception {
        app.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        app.waitSeconds(0.5);
    }

    private void tapRow(String listId, int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) app.find(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.settle();
    }

    /** The text beside a device row's name, e.g. its state, or null when no row has this name. */
    private String rowText(String name, String id) {
        View row = app.find(name);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        int viewId = app.top().getResources().getIdentifier(id, "id", app.top().getPackageName());
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private boolean shows(String text) {
        try {
            app.find(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Bradavan > + > 智能插座 > 下载: the pack comes from the cloud, then the Wi-Fi form. */
    private void pickPlugAndDownloadItsPack() throws Exception {
        app.tap("iv_add");
        assertEquals(DeviceAddActivity_.class, app.top().getClass());
        tapRow("lv_device_type", 2);
        app.tap("下载");
        app.await("the Wi-Fi form after the pack's download", () -> app.top() instanceof DeviceConnectionActivity_);
    }

    /** The positions of the device list's rows that show this name. */
    private java.util.List<Integer> rows(String name) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) app.find("rv_all_devices");
        java.util.List<Integer> at = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(com.brilevan.ucanwell.R.id.name);
            if (text != null && list.getChildAt(i).getVisibility() == View.VISIBLE && name.contentEquals(text.getText())) {
                at.add(i);
            }
        }
        return at;
    }

    @Test
    public void plugIsAddedFromTheCatalogueAndPutOnMyWifi() throws Exception {
        plug = new SimulatedSmartPlug("5ccf7f000001", 1101);
        plug.start();
        launch();
        // its label was scanned first: the plug is bound and listed, not yet on the Wi-Fi
        app.tap("iv_add");
        app.tap("tv_scan_to_add");
        ((ScanActivity) app.top()).onScanQRCodeSuccess("x:5ccf7f000001:1101");
        app.await("智能插座 listed on Main after the scan", () -> app.top() instanceof MainActivity_ && shows("智能插座"));
        pickPlugAndDownloadItsPack();
        assertTrue(ProductInfoBusiness.getInstance().hasProductPack(1101));
        assertEquals("home", ((TextView) app.find("tv_wifi")).getText().toString());
        app.type("et_password", "12345678");
        app.tap("btn_next");
        app.await("the plug's page after provisioning", () -> app.top() instanceof DeviceWebViewActivity);
        assertEquals("home", plug.getSsid());
        assertEquals("12345678", plug.getPassword());
        assertEquals("智能插座", ((TextView) app.find("title")).getText().toString());
        // the page: bound, and the plug holds the app's account
        DevicePage page = new DevicePage((DeviceWebViewActivity) app.top());
        assertEquals("dtNativeCallJs({\"taskId\":\"1\",\"state\":200,\"result\":{\"bind\":1}})", page.call("1", "is_bind"));
        assertEquals("dtNativeCallJs({\"taskId\":\"2\",\"state\":200})", page.call("2", "bind_device"));
        String user = MyApp.getInstance().getCurrentUser().getCmdUser();
        assertEquals("dtNativeCallJs({\"taskId\":\"3\",\"state\":200,\"result\":{\"accounts\":[\"" + user + "\"]}})",
                page.call("3", "get_accounts"));
        // The page's 打开 sends the pack's DT_TURN_ON, which switches the plug
        app.tap("on");
        app.await("the plug switched on", plug::isSwitchOn);

        app.back();
        app.await("智能插座 listed online", () -> "在线".equals(rowText("智能插座", "check_wifi_status")));
        assertEquals(1, rows("智能插座").size());

        // Its row opens its page, which removes the app's account from the plug
        app.tap("智能插座");
        page = new DevicePage((DeviceWebViewActivity) app.top());
        assertEquals("dtNativeCallJs({\"taskId\":\"4\",\"state\":200})", page.call("4", "delete_account", user));
        assertFalse(plug.getAccounts().contains(user));
        // Unbound from its page, the page reads it unbound
        assertEquals("dtNativeCallJs({\"taskId\":\"5\",\"state\":200})", page.call("5", "unbind_device"));
        assertEquals("dtNativeCallJs({\"taskId\":\"6\",\"state\":200,\"result\":{\"bind\":0}})", page.call("6", "is_bind"));
    }

    /** A row not on this Wi-Fi opens the form; its long press renames it, then deletes it. */
    @Test
    public void rowOpensRenamesAndDeletesTheDevice() throws Exception {
        CloudServer.state().addDevice("88888888", "5ccf7f000006", 1102, "书房插座");
        launch();
        app.await("the row 书房插座", () -> shows("书房插座"));
        // its pack is fetched, then it is put on the Wi-Fi
        app.tap("书房插座");
        app.await("the Wi-Fi form after the pack's download", () -> app.top() instanceof DeviceConnectionActivity_);
        app.back();
        app.await("Main with the row 书房插座 again", () -> app.top() instanceof MainActivity_ && shows("书房插座"));

        holdForMenu("书房插座");
        tapRow("list", 0);
        app.type("name", "卧室插座");
        app.tap("ok");
        app.await("the renamed row 卧室插座", () -> shows("卧室插座"));

        holdForMenu("卧室插座");
        tapRow("list", 1);
        app.await("the deleted row 卧室插座 gone", () -> !shows("卧室插座"));
    }

    /** A long press on the row until its menu shows: a list refresh during a press (a state poll) cancels it, as a finger's. */
    private void holdForMenu(String row) throws Exception {
        app.await("the row's menu", () -> shows("list"), () -> app.hold(row));
    }

    /** The group's sort screen moves the first Wi-Fi device below the second; the list keeps that order. */
    @Test
    public void myWifiDevicesAreSorted() throws Exception {
        CloudServer.state().addDevice("88888888", "5ccf7f000007", 1101, "甲插座");
        CloudServer.state().addDevice("88888888", "5ccf7f000008", 1101, "乙插座");
        launch();
        app.await("the rows 甲插座 and 乙插座", () -> shows("甲插座") && shows("乙插座"));
        boolean firstBefore = rows("甲插座").get(0) < rows("乙插座").get(0);
        app.tap("iv_sort");
        assertEquals(DeviceSortManagerActivity_.class, app.top().getClass());
        // what dragging the first row's handle onto the second does
        android.support.v7.widget.RecyclerView sort = (android.support.v7.widget.RecyclerView) app.find("recycler_view");
        ((com.brilevan.ucanwell.adapter.DeviceManagerSortAdapter) sort.getAdapter()).onItemMove(0, 1);
        app.tap("complete");
        app.await("Main with 甲插座 and 乙插座 in the other order", () -> app.top() instanceof MainActivity_
                && rows("甲插座").get(0) < rows("乙插座").get(0) != firstBefore);
    }

    @Test
    public void failedProvisioningOffersTheFaq() throws Exception {
        launch();
        pickPlugAndDownloadItsPack();
        // no plug answers and the cloud is gone: the bind can't be made
        plug = new SimulatedSmartPlug("5ccf7f000002", 1101);
        plug.start();
        CloudServer.stop();
        app.type("et_password", "12345678");
        app.tap("btn_next");
        app.await("the failure screen", () -> app.top() instanceof DeviceConnectedFailedActivity_);
        app.tap("btn_check_faq");
        assertEquals(HelpActivity_.class, app.top().getClass());
    }

    @Test
    public void pullToRefreshShowsADeviceBoundElsewhere() throws Exception {
        launch();
        assertFalse(shows("客厅开关"));
        // the switch was put on the network by another phone of this account; it is not on this LAN
        CloudServer.state().addDevice("88888888", "5ccf7f000003", 1102, "客厅开关");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) app.find("swipe_refresh_layout");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        app.await("the row 客厅开关 after the pull", () -> shows("客厅开关"));
        assertTrue(shows("智能单品"));
        assertEquals("离线", rowText("客厅开关", "check_wifi_status"));
    }

    @Test
    public void scannedCodeBindsTheDevice() throws Exception {
        launch();
        app.tap("iv_add");
        app.tap("tv_scan_to_add");
        assertEquals(ScanActivity_.class, app.top().getClass());
        // the camera reads the device's label
        ((ScanActivity) app.top()).onScanQRCodeSuccess("x:5ccf7f000004:1103");
        app.await("智能灯 listed on Main after the scan", () -> app.top() instanceof MainActivity_ && shows("智能灯"));
        assertEquals(getString(com.brilevan.ucanwell.R.string.binding_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void givenNetworkIsProvisionedByTheConnectingScreen() throws Exception {
        plug = new SimulatedSmartPlug("5ccf7f000005", 1101);
        plug.start();
        launch();
        DeviceTable device = new DeviceTable();
        device.setDeviceName("智能插座");
        device.setType(1101);
        device.setMac("-1");
        device.setUid(MyApp.getInstance().getCurrentUser().getUid());
        MyApp.getInstance().setCurrentControlDevice(device);
        app.top().startActivity(new Intent(app.top(), DeviceConnectingActivity.class)
                .putExtra(DeviceConnectingActivity.EXTRAS_SSID, "office").putExtra(DeviceConnectingActivity.EXTRAS_PASSWD, "pw123456"));
        app.settle();
        app.await("the plug's page after provisioning", () -> app.top() instanceof DeviceWebViewActivity);
        assertEquals("office", plug.getSsid());
    }

    /** A plug stored before (its label scanned) keeps its one row, now with the cloud's device id. */
    @Test
    public void theConnectingScreenUpdatesAStoredRow() throws Exception {
        plug = new SimulatedSmartPlug("5ccf7f000005", 1101);
        plug.start();
        launch();
        String uid = MyApp.getInstance().getCurrentUser().getUid();
        DeviceTable scanned = new DeviceTable();
        scanned.setDeviceName("智能插座");
        scanned.setType(1101);
        scanned.setMac("5ccf7f000005");
        scanned.setUid(uid);
        DeviceDao.getInstance().insert(scanned);
        MyApp.getInstance().setCurrentControlDevice(scanned);
        app.top().startActivity(new Intent(app.top(), DeviceConnectingActivity.class)
                .putExtra(DeviceConnectingActivity.EXTRAS_SSID, "office").putExtra(DeviceConnectingActivity.EXTRAS_PASSWD, "pw123456"));
        app.settle();
        app.await("the plug's page after provisioning", () -> app.top() instanceof DeviceWebViewActivity);
        assertEquals(1, DeviceDao.getInstance().getBindingDeviceByUid(uid).size());
        assertNotNull(DeviceDao.getInstance().getDeviceByMac(uid, "5ccf7f000005").getDeviceId());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
