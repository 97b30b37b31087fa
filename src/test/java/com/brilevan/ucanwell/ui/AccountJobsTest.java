/*
 * Drives the app end to end under Robolectric through AppDriver taps, typing and waits, with one
 * CloudServer started for the whole class, and judges each account flow by three things: the
 * screen on top, the signed-in uid compared with the cloud's uid for that phone, and the text on
 * screen. The helpers build on each other. phoneAccount makes an account on the cloud through the
 * SDK, logInFromProfile adds the sign-in through the UI, and signedInAtMain hands the session to
 * AppDriver before launch. MyApp's static state carries over between tests, so signOut runs after
 * every test to leave a guest for the next one.
 */
package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.UserInfoManager;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostSendVcode;
import com.brilevan.ucanwell.start.AppDriver;
import com.brilevan.ucanwell.zigbee.ipc.IpcMonitorActivity_;
import com.brilevan.ucanwell.zigbee.ipc.IpcSettingsActivity_;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

/** ACC jobs: register, sign in, reset password, the experience account, profile, personal info, family; the cameras after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        // One server serves every test of the class. Each test uses its own phone number
        // (13800000010 for sign-up, 13800000011 for sign-in, and so on), so accounts made by
        // earlier tests never collide.
        CloudServer.start(0);
    }

    @AfterClass
    public static void stopCloud() {
        CloudServer.stop();
    }

    /** Signs the user out as the app's quit does: the tests of this class share one process. */
    @After
    public void signOut() {
        // The user is null when the test never signed in, as in the guest pager demo, so only a
        // signed-in run writes its row back.
        UserTable user = MyApp.getInstance().getCurrentUser();
        if (user != null) {
            // The stored row is marked with type 2 and saved before the in-memory user is cleared
            // below; after that, this row could no longer be reached through MyApp.
            user.setType(2);
            UserDao.getInstance().update(user);
        }
        MyApp.getInstance().setCurrentUser(null);
        // The gateway credentials are static fields. Without this reset, the experience-account
        // test, which waits for gatewayUser to become non-empty, could pass on a value left by an
        // earlier test.
        MyApp.gatewayUser = "";
        MyApp.gatewayPwd = "";
        // The personal-info test clears this same flag to force Profile to fetch again, so leaving
        // it true would carry one test's loaded user info into the next.
        UserInfoManager.getInstance().setHasUpdateUserInfo(false);
    }

    /** Launches the app and waits out the splash, as a guest. */
    private static AppDriver guestAtMain() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        // The wait covers the splash. The assertion fails at once if the launch ended anywhere but
        // Main, for example because a session was left signed in.
        app.waitSeconds(3.5);
        assertEquals(MainActivity_.class, app.top().getClass());
        return app;
    }

    @Test
    public void registerWithSmsCodeOpensMainSignedIn() throws Exception {
        AppDriver app = guestAtMain();
        app.tap("我的");
        app.tap("tv_register");
        app.type("et_phone_no", "13800000010");
        app.tap("tv_get_captcha");
        // The second argument of lastVcode is the code type requested: 1 here for sign-up, 2 in
        // the password reset test. The await reports its description if no code ever arrives.
        app.await("the SMS code sent to 13800000010", () -> CloudServer.state().lastVcode("13800000010", 1) != null);
        app.type("et_captcha", CloudServer.state().lastVcode("13800000010", 1));
        app.type("et_register_password", "abc123");
        app.tap("tv_register_or_login");
        app.await("Main after the sign-up", () -> app.top() instanceof MainActivity_);
        assertEquals(MainActivity_.class, app.top().getClass());
        // The uid the cloud gave the new phone must be the one MyApp now holds, which shows the
        // app signed in with the account it just created.
        assertEquals(CloudServer.state().uidOf("13800000010"), MyApp.getInstance().getCurrentUser().getUid());
        // a new user has no device: the list offers to add one
        app.await("the empty list's offer to add a device", () -> app.find("empty").isShown());
        assertTrue(app.find("tv_try_add").isShown());
    }

    /** A phone account made on the cloud as the register screen makes it (SMS code, then the SDK). */
    private static void phoneAccount(AppDriver app, String phone, String password) throws Exception {
        // The code is requested with type 1, the same type the sign-up test reads, so
        // lastVcode(phone, 1) finds it.
        new PostSendVcode(phone, 1).execute();
        app.await("the SMS code sent to the phone", () -> CloudServer.state().lastVcode(phone, 1) != null);
        // A one-element array lets the anonymous callback set a flag that the await lambda reads,
        // since captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        UserManager.registerUser(phone, password, CloudServer.state().lastVcode(phone, 1), new DTIOperateCallback() {
            @Override
            public void onSuccess(Object result, int code) {
                done[0] = true;
            }

            // onFail leaves done false, so a refused sign-up shows up as the await below never
            // being satisfied rather than as an exception.
            @Override
            public void onFail(Object error, int code, String message) {
            }
        });
        app.await("the cloud's answer to the sign-up", () -> done[0]);
        // Signing the SDK out again leaves only the account on the cloud, so the caller's own
        // sign-in, through the UI or AppDriver.signIn, is what starts the session.
        UserManager.logoutUser();
    }

    @Test
    public void signInWithPhoneAndPasswordOpensMainAndProfileShowsTheUser() throws Exception {
        AppDriver app = guestAtMain();
        logInFromProfile(app, "13800000011", "pass11");
        app.await("Main after the sign-in", () -> app.top() instanceof MainActivity_);
        assertEquals(MainActivity_.class, app.top().getClass());
        assertEquals(CloudServer.state().uidOf("13800000011"), MyApp.getInstance().getCurrentUser().getUid());
        app.tap("我的");
        // The nick appears only after Profile loads the user's info, so the test waits for any
        // text before comparing. A new phone account shows its phone number as its nick.
        app.await("the user's nick on Profile", () -> !text(app, "nick").isEmpty());
        assertEquals("13800000011", text(app, "nick"));
    }

    @Test
    public void afterSignInTheCameraShowsItsLivePictureAndOpensItsSettings() throws Exception {
        AppDriver app = guestAtMain();
        logInFromProfile(app, "13800000014", "pass14");
        // A non-null NpcCommon.mThreeNum is taken as the sign that the camera cloud sign-in has
        // finished. The contact below needs that value.
        app.await("Main signed in to the camera cloud", () -> app.top() instanceof MainActivity_ && NpcCommon.mThreeNum != null);
        // a camera the user added before
        Contact door = new Contact();
        door.contactId = "3000001";
        door.contactName = "门口";
        door.contactPassword = "123456";
        door.userPassword = "123456";
        // The contact's activeUser is the camera account number awaited above; without that await
        // it could still be null here.
        door.activeUser = NpcCommon.mThreeNum;
        FList.getInstance().insert(door);

        app.tap("发现");
        app.tap("rl_ipc");
        app.await("the camera 门口 listed", () -> app.describe().contains("门口"));
        app.tap("tv_ipc_name");
        // The expected text is R.string.watched_num formatted with 1. Only that exact text on
        // IpcMonitorActivity_ ends the wait, so an earlier or missing count keeps it waiting.
        app.await("the live picture's watcher count", () -> app.top() instanceof IpcMonitorActivity_
                && text(app, "tv_watched_num").equals(app.top().getString(R.string.watched_num, 1)));
        assertEquals(app.top().getString(R.string.watched_num, 1), text(app, "tv_watched_num"));
        // iv_back leaves the live picture before iv_setting is tapped for the listed camera.
        app.tap("iv_back");
        app.tap("iv_setting");
        app.await("the camera's settings screen", () -> app.top() instanceof IpcSettingsActivity_);
        assertEquals(IpcSettingsActivity_.class, app.top().getClass());
    }

    /** A phone account made, then signed in on Profile's login screen. */
    private static void logInFromProfile(AppDriver app, String phone, String password) throws Exception {
        // The account is created and the SDK signed out first, so tv_register_or_login performs a
        // real sign-in against the cloud. The caller awaits its outcome.
        phoneAccount(app, phone, password);
        app.tap("我的");
        app.tap("tv_login");
        app.type("et_username", phone);
        app.type("et_password", password);
        app.tap("tv_register_or_login");
    }

    private static String text(AppDriver app, String id) {
        // Throws ClassCastException if the id names a view that is not a TextView. The text is
        // copied to a String so callers can compare it with equals.
        return ((TextView) app.find(id)).getText().toString();
    }

    /** A phone account signed in on an earlier run: the app starts with its session. */
    private static AppDriver signedInAtMain(String phone) throws Exception {
        AppDriver app = new AppDriver();
        // The password is derived from the phone's digits from index 9 on: for 13800000020 it is
        // pass20. phoneAccount and signIn must both use this same value.
        phoneAccount(app, phone, "pass" + phone.substring(9));
        // signIn runs before launch, so the app starts with this session rather than as a guest.
        // It still lands on MainActivity_ after the splash wait.
        app.signIn(phone, "pass" + phone.substring(9));
        app.launch();
        app.waitSeconds(3.5);
        assertEquals(MainActivity_.class, app.top().getClass());
        return app;
    }

    @Test
    public void personalInfoSavesHeightAndNicknameToTheCloud() throws Exception {
        AppDriver app = signedInAtMain("13800000020");
        app.tap("我的");
        app.tap("iv_avatar");
        assertEquals(PersonalInfoActivity.class, app.top().getClass());
        app.tap("ll_height");
        ((AbstractWheel) app.find("height_wheel")).setCurrentItem(175 - 60);
        app.tap("heightChange");
        // startsWith is used because the saved label carries R.string.cm after the number.
        app.await("the height 175 saved", () -> text(app, "height").startsWith("175"));
        assertEquals("175" + app.top().getString(R.string.cm), text(app, "height"));

        app.tap("ll_nick");
        app.type("nickName", "小王");
        app.tap("save");
        // Saving the nick returns to PersonalInfoActivity, whose userName shows it; back then
        // reaches Profile, whose nick must match too.
        app.await("the personal info screen after the nick is saved", () -> app.top() instanceof PersonalInfoActivity);
        assertEquals("小王", text(app, "userName"));
        app.back();
        assertEquals("小王", text(app, "nick"));
        // what the cloud keeps: a fresh fetch of the profile
        UserInfoManager.getInstance().setHasUpdateUserInfo(false);
        MyApp.getInstance().getCurrentUser().setNick("");
        // Switching to the 设备 tab and back to 我的 makes Profile load again, so the nick 小王 and the
        // height 175 seen afterwards must have come from the cloud.
        app.tap("设备");
        app.tap("我的");
        app.await("the nick fetched from the cloud", () -> "小王".equals(text(app, "nick")));
        assertEquals("175", MyApp.getInstance().getCurrentUser().getHeight());
    }

    @Test
    public void familyMemberIsAddedEditedAndDeleted() throws Exception {
        AppDriver app = signedInAtMain("13800000021");
        app.tap("我的");
        app.tap("tv_family_member");
        app.tap("ll_add_member");
        ((AbstractWheel) app.find("wheel_avtar")).setCurrentItem(3);
        ((AbstractWheel) app.find("wheel_age")).setCurrentItem(54);
        // Avatar item 3 is expected to show as 父亲, and age item 54 as 55, one more than the index.
        // The edit below picks item 55 to get 56.
        app.tap("tv_save");
        app.await("the family screen after the save", () -> app.top() instanceof FamilyActivity);
        // describe() lists views as "id: text", so the card is checked by its tv_avatar and tv_age
        // entries. The card text is also the assertion message, showing what was on screen.
        app.await("the member aged 55 listed", () -> app.describe().contains("tv_age: 55"));
        String card = app.describe();
        assertTrue(card, card.contains("tv_avatar: 父亲") && card.contains("tv_age: 55"));

        // Tapping the listed member's avatar opens its editor, checked below as
        // FamilyEditActivity_.
        app.tap("tv_avatar");
        assertEquals(FamilyEditActivity_.class, app.top().getClass());
        ((AbstractWheel) app.find("wheel_age")).setCurrentItem(55);
        app.tap("tv_save");
        app.await("the member aged 56 listed", () -> app.describe().contains("tv_age: 56"));
        assertTrue(app.describe().contains("tv_age: 56"));

        app.tap("tv_avatar");
        // btn_delte deletes the member from its editor and leads back to the family screen.
        app.tap("btn_delte");
        app.await("the family screen after the delete", () -> app.top() instanceof FamilyActivity);
        // With no member left, no tv_age entry may appear in the description at all.
        app.await("no member left listed", () -> !app.describe().contains("tv_age"));
        assertEquals(FamilyActivity_.class, app.top().getClass());
        assertTrue(!app.describe().contains("tv_age"));

        // saved as the screen opens, a member has the shown default age, 28
        app.tap("ll_add_member");
        app.tap("tv_save");
        app.await("the member listed", () -> app.describe().contains("tv_age"));
        assertTrue(app.describe().contains("tv_age: 28"));
    }

    @Test
    public void forgottenPasswordIsResetWithSmsCodeThenSignedIn() throws Exception {
        AppDriver app = guestAtMain();
        // The account is made with the old password first; the reset must then sign in with the
        // new one.
        phoneAccount(app, "13800000012", "old12");
        app.tap("我的");
        app.tap("tv_login");
        app.tap("tv_forget_password");
        app.type("et_phone_no", "13800000012");
        app.tap("tv_get_captcha");
        // lastVcode is asked for type 2, the reset code, not the type-1 code sent when the account
        // was made above.
        app.await("the SMS code sent to 13800000012", () -> CloudServer.state().lastVcode("13800000012", 2) != null);
        app.type("et_captcha", CloudServer.state().lastVcode("13800000012", 2));
        app.type("et_register_password", "new12");
        app.tap("complete");
        // A successful reset signs the user in and lands on Main. The uid check confirms it is
        // this phone's account.
        app.await("Main after the reset", () -> app.top() instanceof MainActivity_);
        assertEquals(MainActivity_.class, app.top().getClass());
        assertEquals(CloudServer.state().uidOf("13800000012"), MyApp.getInstance().getCurrentUser().getUid());
    }

    /** A page of the guest pager opens its product's demo. */
    @Test
    public void guestPagerPageOpensItsProductDemo() throws Exception {
        AppDriver app = guestAtMain();
        ViewPager pager = (ViewPager) app.find("view_pager");
        // false skips the scroll animation, and settle lets the pager finish changing page before
        // the page is clicked.
        pager.setCurrentItem(2, false);
        app.settle();
        // the page shown is tapped (each page hands the tap to the pager's current item)
        pager.getChildAt(0).performClick();
        app.settle();
        // The demo opens a DeviceWebViewActivity. Its WebView is checked through the shadow's last
        // loaded URL, a page among the app's assets.
        assertEquals(DeviceWebViewActivity.class, app.top().getClass());
        android.webkit.WebView web = ((DeviceWebViewActivity) app.top()).getDtWebPage().getWebView();
        assertEquals("file:///android_asset/trial_1003/view_zh-cn/index.html",
                org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void guestPagerLastPageSignsInTheExperienceAccount() throws Exception {
        AppDriver app = guestAtMain();
        ((ViewPager) app.find("view_pager")).setCurrentItem(3, false);
        app.settle();
        // tv_pager on the last page signs in the experience account. A non-empty gatewayUser
        // signals that the sign-in finished, then one more second lets Main settle.
        app.tap("tv_pager");
        app.await("the gateway's account after the experience sign-in", () -> !"".equals(MyApp.gatewayUser));
        app.waitSeconds(1);
        assertEquals(MainActivity_.class, app.top().getClass());
        // The signed-in uid must match the cloud's account named 88888888 for the experience
        // sign-in.
        assertEquals(CloudServer.state().uidOf("88888888"), MyApp.getInstance().getCurrentUser().getUid());
    }
}
