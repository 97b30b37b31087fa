/*
 * Tests cloud scenes and the XiaoBai patch list against a CloudServer that signIn starts before
 * every test and stopCloud stops after it. Each activity is built with Robolectric and its results
 * are fed in by hand. signIn logs the demo user in through the SDK and puts its uid and token into
 * MyApp, so the screens' requests carry that account. Each test seeds the data it needs straight
 * into CloudServer.state(). Answers come from other threads, so every wait goes through waitFor,
 * and lists are laid out by hand before rows are looked up. Most results are checked on the open
 * screen and again on a freshly opened one that fetches anew.
 */
package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.bean.SceneDevice;
import com.brilevan.ucanwell.dao.SceneDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import com.brilevan.ucanwell.start.AppDriver;

import cloudstub.CloudServer;
import cloudstub.CloudState;

/** Cloud scenes and the XiaoBai list and pairing, signed in, through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class CloudSceneJobsTest {

    /**
     * A single step in the cloud's scene format, with the same mac, type, command and time fields
     * SceneDevice carries. Seeded scenes have it as their only step, which is why the edit test
     * waits for exactly one loaded step.
     */
    private static final String STEP = "[{\"mac\":\"AA:BB\",\"type\":\"3\",\"command\":\"DT_TURN_ON\",\"time\":\"1\"}]";

    @Before
    public void signIn() throws Exception {
        // Started for each test and stopped in stopCloud, so no test sees scenes or patches
        // another one seeded.
        CloudServer.start(0);
        final JSONObject[] login = new JSONObject[1];
        // The demo user's name is passed as both the user name and the password.
        UserManager.loginUser(CloudState.DEMO_USER, CloudState.DEMO_USER, new DTIOperateCallback() {
            @Override
            public void onSuccess(Object result, int code) {
                login[0] = (JSONObject) result;
            }

            @Override
            public void onFail(Object error, int code, String message) {
            }
        });
        // onFail leaves login[0] null, so a refused sign-in ends as this wait failing rather than
        // as a NullPointerException below.
        waitFor("the cloud's answer to the sign-in", () -> login[0] != null);
        // The answer's data object carries the uid and token; getJSONObject and getString throw
        // JSONException if either is absent, which fails setup.
        JSONObject data = login[0].getJSONObject("data");
        UserTable user = new UserTable();
        user.setUid(data.getString("uid"));
        user.setToken(data.getString("token"));
        MyApp.getInstance().setCurrentUser(user);
        // the scene store outlives a test in this JVM; the cloud's ids start over with each
        SceneDao.getInstance().deleteUserScene(user.getUid());
    }

    @After
    public void stopCloud() {
        // Pairs with the start in signIn, once per test.
        CloudServer.stop();
    }

    /** Runs the main looper while the network threads answer, until the condition holds; fails naming what if it never does. */
    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        // While the condition is false, each round idles the main looper, running callbacks posted
        // by network threads, then sleeps 10 ms so those threads can make progress.
        AppDriver.await(what, done::getAsBoolean, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        });
        // One more idle after the condition holds runs work posted along with the answer, such as
        // an adapter redraw or a toast, before the caller inspects views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toastNow() {
        // Only the latest toast is read, so a wait for a given text passes once that toast is
        // shown, whatever came before it.
        return ShadowToast.getTextOfLatestToast();
    }

    private static SceneActivity openScenes() throws Exception {
        // setup() takes the activity through create, start and resume; the scene list is then
        // fetched from the cloud.
        SceneActivity a = Robolectric.buildActivity(SceneActivity_.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        // the list fetched from the cloud is drawn once the first answer came in
        waitFor("the scene list drawn", () -> list.getEmptyView() != null);
        return a;
    }

    /** The rows of the scene list as drawn, below its pull-down header. */
    private static View sceneRow(ListView list, String name) {
        // Robolectric does not lay views out on its own, so the list is measured and laid out at
        // 480 by 800 pixels to create its row children. Only rows that fit in that height can be
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The pull-down header has no R.id.name view, so n is null for it and it is skipped.
            // null is returned when no laid-out row has the name.
            TextView n = list.getChildAt(i).findViewById(R.id.name);
            if (n != null && name.contentEquals(n.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void sceneListShowsTheCloudScenes() throws Exception {
        CloudServer.state().addScene(CloudState.DEMO_USER, "回家", STEP);
        CloudServer.state().addScene(CloudState.DEMO_USER, "离家", STEP);
        ListView list = openScenes().findViewById(R.id.list);
        assertTrue(sceneRow(list, "回家") != null);
        assertTrue(sceneRow(list, "离家") != null);
    }

    @Test
    public void runningASceneAsksTheCloud() throws Exception {
        CloudServer.state().addScene(CloudState.DEMO_USER, "回家", STEP);
        SceneActivity a = openScenes();
        // The row's execute button is clicked directly rather than the row itself.
        sceneRow(a.findViewById(R.id.list), "回家").findViewById(R.id.execute).performClick();
        String done = a.getString(R.string.execute_successfully);
        // Success is judged only by the R.string.execute_successfully toast, which appears once
        // the cloud answers.
        waitFor("the toast " + done, () -> done.equals(toastNow()));
    }

    @Test
    public void deletedSceneLeavesTheListAndTheCloud() throws Exception {
        CloudServer.state().addScene(CloudState.DEMO_USER, "回家", STEP);
        SceneActivity a = openScenes();
        ListView list = a.findViewById(R.id.list);
        sceneRow(list, "回家").findViewById(R.id.tv_delete).performClick();
        String done = a.getString(R.string.delete_successfully);
        waitFor("the toast " + done, () -> done.equals(toastNow()));
        // The open list must lose the row at once, and a newly opened screen, which fetches again,
        // must not show it either, so the scene is gone from the cloud too.
        assertEquals(null, sceneRow(list, "回家"));
        assertEquals(null, sceneRow(openScenes().findViewById(R.id.list), "回家"));
    }

    private static void nameTheScene(AddSceneActivity add, String name) {
        // nameRoot opens a DeviceNameEditDialog; the cast fails if the latest dialog is of another
        // type.
        add.findViewById(R.id.nameRoot).performClick();
        DeviceNameEditDialog d = (DeviceNameEditDialog) ShadowDialog.getLatestDialog();
        d.getEditText().setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newSceneIsSavedToTheCloudAndListed() throws Exception {
        SceneActivity scenes = openScenes();
        scenes.findViewById(R.id.ll_add_member).performClick();
        // Robolectric records the started intent without starting the activity, so
        // AddSceneActivity_ is built from it by hand. The same intent is needed later to return
        // the result.
        Intent addIntent = shadowOf(scenes).getNextStartedActivity();
        AddSceneActivity add = Robolectric.buildActivity(AddSceneActivity_.class, addIntent).setup().get();
        nameTheScene(add, "回家");
        // ll_add asks for a step. The test answers with RESULT_OK and a SceneDevice under
        // key_device, the extra AddSceneDeviceActivity_ returns in DeviceSceneScreensTest, so no
        // step screen is built.
        add.findViewById(R.id.ll_add).performClick();
        Intent stepIntent = shadowOf(add).getNextStartedActivity();
        assertEquals(AddSceneDeviceActivity_.class.getName(), stepIntent.getComponent().getClassName());
        SceneDevice step = new SceneDevice();
        step.setMac("AA:BB");
        step.setType("3");
        step.setCommand("DT_TURN_OFF");
        step.setTime("3");
        shadowOf(add).receiveResult(stepIntent, Activity.RESULT_OK, new Intent().putExtra("key_device", step));
        // complete saves the scene to the cloud and finishes; waitFor runs the looper until
        // isFinishing turns true.
        add.findViewById(R.id.complete).performClick();
        waitFor("the new scene saved and its screen closed", add::isFinishing);

        // The add screen's own result code and intent are handed back to the scene list, as on a
        // real finish. A newly opened list then confirms the scene is on the cloud.
        shadowOf(scenes).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(sceneRow(scenes.findViewById(R.id.list), "回家") != null);
        assertTrue(sceneRow(openScenes().findViewById(R.id.list), "回家") != null);
    }

    @Test
    public void editedSceneLoadsItsStepsAndSavesTheNewName() throws Exception {
        CloudServer.state().addScene(CloudState.DEMO_USER, "回家", STEP);
        SceneActivity scenes = openScenes();
        ListView list = scenes.findViewById(R.id.list);
        View row = sceneRow(list, "回家");
        // performItemClick needs the list position, which counts the header: the row's child index
        // plus the first visible position.
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        Intent editIntent = shadowOf(scenes).getNextStartedActivity();
        AddSceneActivity edit = Robolectric.buildActivity(AddSceneActivity_.class, editIntent).setup().get();
        ListView steps = edit.findViewById(R.id.list);
        // The edit screen loads the scene's steps. STEP holds one step, so a count of 1 means
        // loading has finished.
        waitFor("the scene's step loaded", () -> steps.getAdapter().getCount() == 1);
        nameTheScene(edit, "回家了");
        edit.findViewById(R.id.complete).performClick();
        waitFor("the edited scene saved and its screen closed", edit::isFinishing);
        shadowOf(scenes).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(sceneRow(list, "回家了") != null);
    }

    // ------------------------------------------------------------------ XiaoBai

    private static XiaoBaiListActivity openXiaoBai() throws Exception {
        XiaoBaiListActivity a = Robolectric.buildActivity(XiaoBaiListActivity_.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The wait ends when the list gets rows or shows view_empty, so an account with no patches
        // still ends it.
        waitFor("the XiaoBai list or its empty view", () -> list.getAdapter().getItemCount() > 0 || a.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        return a;
    }

    private static TextView xiaoBaiRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition finds only rows bound by the layout above; null is
        // returned for a position not laid out.
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : (TextView) h.itemView.findViewById(R.id.tv_name);
    }

    /** The button of the row's swipe menu with this text, as the user sees it after swiping. */
    private static View menuButton(RecyclerView list, int position, int text) {
        // No layout is done here, so callers run xiaoBaiRow first. Otherwise the holder can be
        // null and this line throws NullPointerException.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        String label = list.getContext().getString(text);
        return find((ViewGroup) row, label);
    }

    private static View find(ViewGroup g, String text) {
        // Searches depth-first through the children. The first TextView whose text equals the
        // label is returned, and buttons count, being TextViews.
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && text.contentEquals(((TextView) c).getText())) {
                return c;
            }
            if (c instanceof ViewGroup && find((ViewGroup) c, text) != null) {
                return find((ViewGroup) c, text);
            }
        }
        return null;
    }

    @Test
    public void aPatchPairedFromTheQrClosesStepTwoAndIsListed() throws Exception {
        CloudServer.state().addUser("13800000020", "abc12345", false);
        AppDriver app = new AppDriver();
        // The session is handed to AppDriver before launch; the 4-second wait covers the splash.
        app.signIn("13800000020", "abc12345");
        app.launch();
        app.waitSeconds(4);
        // adding the gateway by its QR uploads the phone's push registration id
        app.tap("发现");
        app.tap("rl_gateway");
        app.tap("iv_add");
        app.tap("tv_scan_to_add_gateway");
        // The scanner screen is answered by hand with an id built from Serial's gateway fields,
        // joined by SN:, GT and pass. Finishing the screen hands the result back as a scan would.
        app.top().setResult(Activity.RESULT_OK, new Intent().putExtra("id", "SN:" + com.eltezo.zllctl.Serial.gatewaySnid
                + "GT" + com.eltezo.zllctl.Serial.gatewayUser + "pass" + com.eltezo.zllctl.Serial.gatewayPassword));
        app.top().finish();
        // Two seconds let the gateway add complete before back leaves the gateway screen.
        app.waitSeconds(2);
        app.back();
        app.tap("rl_xiao_bai");
        app.tap("iv_add");
        app.type("et_password", "12345678");
        app.tap("btn_next");
        // A non-empty Wi-Fi password moves the add flow on to step two.
        assertEquals(XiaoBaiAddStepTwoActivity_.class, app.top().getClass());
        app.xiaobai();
        // After app.xiaobai() the step-two screen must have given way to the list.
        assertEquals(XiaoBaiListActivity_.class, app.top().getClass());
        waitFor("the paired 小白体温贴 listed", () -> app.describe().contains("tv_name: 小白体温贴"));
        // Once a patch is listed, the empty view must be GONE.
        assertEquals(View.GONE, app.top().findViewById(R.id.view_empty).getVisibility());
    }

    @Test
    public void renamedXiaoBaiShowsItsNewName() throws Exception {
        CloudServer.state().addXiaoBai(CloudState.DEMO_USER, "宝宝体温贴", "AC0001");
        RecyclerView list = openXiaoBai().findViewById(R.id.recycler_view);
        // Laid out first so that row 0's view holder exists for menuButton.
        xiaoBaiRow(list, 0);
        menuButton(list, 0, R.string.edit).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getInputEditText().setText("妹妹体温贴");
        d.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // The same row must show the new name after the cloud answers. The reopened list below
        // checks that the name was stored on the cloud.
        waitFor("the new name 妹妹体温贴", () -> "妹妹体温贴".contentEquals(xiaoBaiRow(list, 0).getText()));
        assertEquals("妹妹体温贴", xiaoBaiRow(openXiaoBai().findViewById(R.id.recycler_view), 0).getText().toString());
    }

    @Test
    public void unboundXiaoBaiLeavesTheList() throws Exception {
        CloudServer.state().addXiaoBai(CloudState.DEMO_USER, "宝宝体温贴", "AC0001");
        RecyclerView list = openXiaoBai().findViewById(R.id.recycler_view);
        xiaoBaiRow(list, 0);
        menuButton(list, 0, R.string.delete).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog unbinds the patch. The adapter count must fall to zero, and a
        // reopened list shows its empty view.
        d.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        waitFor("the unbound patch gone", () -> list.getAdapter().getItemCount() == 0);
        XiaoBaiListActivity again = openXiaoBai();
        assertEquals(View.VISIBLE, again.findViewById(R.id.view_empty).getVisibility());
    }
}
