package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.dialog.LoginDialog;
import com.brilevan.ucanwell.ui.MainActivity_;
import com.eltezo.zllctl.Serial;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import cloudstub.CloudState;

/** Gateways and their users through the cloud and gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class GatewayJobsTest {

    /**
     * Phone number used as a second account, added to the cloud with password abc12345 by the
     * tests that need it.
     */
    private static final String NEW_USER = "13900000001";
    private DHomePrefs_ prefs;

    @Before
    public void startCloud() throws Exception {
        // MyApp's static gateway account is emptied so no value left by an earlier test is used,
        // and a new prefs accessor is made on the current application.
        CloudServer.start(0);
        MyApp.gatewayUser = "";
        MyApp.gatewayPwd = "";
        prefs = new DHomePrefs_(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    /**
     * Waits until onSuccess fills the one-element holder, then copies data.uid and data.token into
     * a new UserTable made the current user. onFail does nothing, so a failed login leaves the
     * holder null and the wait's condition never holds.
     */
    private static void signIn(String phone, String password) throws Exception {
        final JSONObject[] login = new JSONObject[1];
        UserManager.loginUser(phone, password, new DTIOperateCallback() {
            @Override
            public void onSuccess(Object result, int code) {
                login[0] = (JSONObject) result;
            }

            @Override
            public void onFail(Object error, int code, String message) {
            }
        });
        waitFor(() -> login[0] != null);
        JSONObject data = login[0].getJSONObject("data");
        UserTable user = new UserTable();
        user.setUid(data.getString("uid"));
        user.setToken(data.getString("token"));
        MyApp.getInstance().setCurrentUser(user);
    }

    /** Runs the main looper while the network and gateway threads answer, until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // The condition is polled through AppDriver.await with AppDriver.IDLE. A last idle of the
        // main looper runs whatever the final answer posted.
        com.brilevan.ucanwell.start.AppDriver.await("the condition the calling line of the test awaits",
                done::getAsBoolean, com.brilevan.ucanwell.start.AppDriver.IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays the list out at exactly 480 by 800 pixels, so
     * findViewHolderForAdapterPosition has holders for the first rows without a drawn window.
     * Callers relayout before each lookup because the adapter may have changed since.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder h = laidOut(list).findViewHolderForAdapterPosition(position);
        // The result is null when no holder exists at that position, for example before the list
        // fills, so waitFor can poll on it.
        return h == null ? null : ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    private static GatewayListActivity openGateways() throws Exception {
        GatewayListActivity a = Robolectric.buildActivity(GatewayListActivity_.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return a;
    }

    /** The button of a row's swipe menu with this text, as the user sees it after swiping. */
    private static View menuButton(ViewGroup g, String text) {
        // Depth-first search of the row's view tree for the first TextView with exactly this text.
        // It returns null when nothing matches.
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && text.contentEquals(((TextView) c).getText())) {
                return c;
            }
            View inner = c instanceof ViewGroup ? menuButton((ViewGroup) c, text) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Always uses the first row. The string resource is resolved through the activity, so the
     * match follows the app's language.
     */
    private static void swipeMenu(GatewayListActivity a, int text) {
        RecyclerView list = laidOut(a.findViewById(R.id.recycler_view));
        menuButton((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView, a.getString(text)).performClick();
    }

    /** The way in: the list's "users" menu starts the user screen with the gateway's users. */
    private static UserManagementActivity openUsers() throws Exception {
        // The users item starts UserManagementActivity_ only after its own work, so the test waits
        // for the started intent and builds the screen from it with the chosen gateway's extras.
        GatewayListActivity list = openGateways();
        swipeMenu(list, R.string.user);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent users = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(UserManagementActivity_.class, users).setup().get();
    }

    @Test
    public void gatewayListShowsMyGateway() throws Exception {
        // The demo account signs in using its own name as the password.
        signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        RecyclerView list = openGateways().findViewById(R.id.recycler_view);
        assertEquals("网关" + Serial.gatewaySnid, rowText(list, 0, R.id.tv_name));
    }

    /** With a second gateway added by its QR, tapping a row logs that gateway in and remembers it. */
    @Test
    public void tappingAGatewaySwitchesToIt() throws Exception {
        signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        // A second gateway is added through the QR path first, so the list holds the first gateway
        // at row 0 and the second at row 1.
        scanGateway(addGateway(), Serial.gateway2Snid, Serial.gateway2User, Serial.gateway2Password);
        RecyclerView list = openGateways().findViewById(R.id.recycler_view);
        assertEquals("网关" + Serial.gateway2Snid, rowText(list, 1, R.id.tv_name));
        String[][] accounts = { { Serial.gatewayUser, Serial.gatewayPassword }, { Serial.gateway2User, Serial.gateway2Password } };
        // Each row is tapped in turn. The first gateway's account must land in prefs and
        // MyApp.gatewayUser, then be replaced by the second's.
        for (int row = 0; row < 2; row++) {
            String[] account = accounts[row];
            laidOut(list).findViewHolderForAdapterPosition(row).itemView.performClick();
            // the list's login thread stores the user, then the password
            waitFor(() -> account[0].equals(prefs.gatewayUser().get()) && account[1].equals(prefs.gatewayPassword().get()));
            assertEquals(account[0], MyApp.gatewayUser);
        }
    }

    @Test
    public void renamedGatewayIsListedByItsNewName() throws Exception {
        signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        GatewayListActivity a = openGateways();
        // The rename item of the first row's swipe menu opens an input MaterialDialog. After it is
        // confirmed, the wait ends when the relaid row shows the new name, and then the success
        // toast is checked.
        swipeMenu(a, R.string.rename);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getInputEditText().setText("客厅网关");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> "客厅网关".equals(rowText(list, 0, R.id.tv_name)));
        assertEquals("重命名网关成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usersScreenListsTheGatewayUsersAdminFirst() throws Exception {
        // NEW_USER is added before sign-in, so the users screen has two rows. The demo account,
        // shown as 体验账号, must come first with its admin flag visible.
        CloudServer.state().addUser(NEW_USER, "abc12345", true);
        signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        RecyclerView users = openUsers().findViewById(R.id.rv_user);
        assertEquals("体验账号", rowText(users, 0, R.id.tv_nickname));
        assertEquals(NEW_USER, rowText(users, 1, R.id.tv_nickname));
        View adminFlag = users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_admin_flag);
        assertEquals(View.VISIBLE, adminFlag.getVisibility());
    }

    @Test
    public void adminRemovesAUserOfAGatewayNotConnectedNow() throws Exception {
        CloudServer.state().addUser(NEW_USER, "abc12345", true);
        signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        UserManagementActivity a = openUsers();
        RecyclerView users = laidOut(a.findViewById(R.id.rv_user));
        // Row 1 is NEW_USER; its delete icon opens a ConfirmDialog whose positive button sends the
        // removal.
        users.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除用户成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, users.getAdapter().getItemCount());
        // Opening the users screen again reloads it and must also show one user, so the removal
        // reached the cloud and not only the adapter.
        assertEquals(1, openUsers().<RecyclerView>findViewById(R.id.rv_user).getAdapter().getItemCount());
    }

    @Test
    public void unbindingTheCurrentGatewayForgetsIt() throws Exception {
        signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        // The current gateway's account is stored in prefs first, so the test can see the unbind
        // clear it.
        prefs.gatewayUser().put(Serial.gatewayUser);
        prefs.gatewayPassword().put(Serial.gatewayPassword);
        UserManagementActivity a = openUsers();
        // tv_right unbinds the gateway, and the screen finishing marks the end. Afterwards the
        // stored gateway user is empty, and a new gateway list shows no rows and the no-data
        // toast.
        a.findViewById(R.id.tv_right).performClick();
        waitFor(a::isFinishing);
        assertEquals("", prefs.gatewayUser().get());
        GatewayListActivity list = Robolectric.buildActivity(GatewayListActivity_.class).setup().get();
        waitFor(() -> "没有网关数据！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.<RecyclerView>findViewById(R.id.recycler_view).getAdapter().getItemCount());
    }

    private AddGateWayActivity openAddGateway() throws Exception {
        // Signs in as NEW_USER before reaching the add screen through the list's add button.
        CloudServer.state().addUser(NEW_USER, "abc12345", false);
        signIn(NEW_USER, "abc12345");
        return addGateway();
    }

    private static AddGateWayActivity addGateway() throws Exception {
        GatewayListActivity list = Robolectric.buildActivity(GatewayListActivity_.class).setup().get();
        list.findViewById(R.id.iv_add).performClick();
        // The add screen is built from the intent that the list started, so it runs as the list
        // opened it.
        Intent add = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AddGateWayActivity_.class, add).setup().get();
    }

    /** After an add: the new user's gateway list holds the gateway. */
    private void assertBound() throws Exception {
        // Both the remembered gateway user and the list's first row, 网关 followed by the serial
        // number, must show the gateway.
        assertEquals(Serial.gatewayUser, prefs.gatewayUser().get());
        RecyclerView list = openGateways().findViewById(R.id.recycler_view);
        assertEquals("网关" + Serial.gatewaySnid, rowText(list, 0, R.id.tv_name));
    }

    @Test
    public void gatewayAddedByItsQrCodeIsBound() throws Exception {
        scanGateway(openAddGateway(), Serial.gatewaySnid, Serial.gatewayUser, Serial.gatewayPassword);
        assertBound();
    }

    /** The way: the scan screen reads the gateway's QR; the add screen closes once it is bound. */
    private static void scanGateway(AddGateWayActivity a, String sn, String user, String password) throws Exception {
        a.findViewById(R.id.tv_scan_to_add_gateway).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanActivity_.class.getName(), scan.getComponent().getClassName());
        // The scan screen is not run; its result is fed back directly. The id extra is SN, the
        // serial number, GT, the user, pass and the password, all joined. For example, sn ABC,
        // user u and password p give SN:ABCGTupassp.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("id", "SN:" + sn + "GT" + user + "pass" + password));
        waitFor(a::isFinishing);
    }

    /** The way: the LAN search lists the gateway; picking it asks for its account. */
    private LoginDialog pickLanGateway(AddGateWayActivity a) throws Exception {
        a.findViewById(R.id.tv_add_gateway_in_lan).performClick();
        // The wait needs the latest dialog to be the one with the result list and to be showing,
        // since ShadowDialog.getLatestDialog can return another dialog before the search answers.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ListView ips = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(Serial.gatewayIp, ips.getAdapter().getItem(0));
        ips.performItemClick(null, 0, 0);
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void gatewayFoundOnTheLanIsBoundWithItsAccount() throws Exception {
        AddGateWayActivity a = openAddGateway();
        LoginDialog login = pickLanGateway(a);
        login.getUserName().setText(Serial.gatewayUser);
        login.getPassword().setText(Serial.gatewayPassword);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertBound();
    }

    @Test
    public void wrongGatewayPasswordIsToldAndNothingIsBound() throws Exception {
        AddGateWayActivity a = openAddGateway();
        LoginDialog login = pickLanGateway(a);
        login.getUserName().setText(Serial.gatewayUser);
        // A wrong password must leave the add screen open and nothing in prefs; the failure shows
        // only as the toast.
        login.getPassword().setText("wrong");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "登录网关失败，请检查用户名和密码是否正确！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("", prefs.gatewayUser().get());
    }
}
