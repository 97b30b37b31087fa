/*
 * Robolectric tests drive the login and registration form through its one submit view and read
 * back the toast each tap leaves. A cloud stub runs for the whole class, started before the first
 * test and stopped after the last. open builds the activity through LoginActivity_, with an intent
 * extra that picks login or register mode. tapAndToast clicks a view, drains the main looper and
 * returns the latest toast's text. The countdown test moves the looper's clock by hand to check
 * the captcha button's timing.
 */
package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

import com.brilevan.ucanwell.start.AppDriver;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudServer.start(0);
    }

    @AfterClass
    public static void stopCloud() {
        CloudServer.stop();
    }

    private static LoginActivity open(boolean register) {
        // The "is_register_mode" extra picks the form: false shows username and password, true
        // shows phone, captcha and register password.
        Intent intent = new Intent().putExtra("is_register_mode", register);
        // setup() runs the activity through create, start and resume, so its views exist before a
        // test finds them.
        return Robolectric.buildActivity(LoginActivity_.class, intent).setup().get();
    }

    private static String tapAndToast(LoginActivity a, int id) {
        a.findViewById(id).performClick();
        // Drains every task queued on the main looper, so the toast the click posts is shown
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginFormChecksPhoneThenPassword() {
        LoginActivity a = open(false);
        // The checks run in order. An empty phone gives input_phone_please. "12345" gives
        // input_correct_phone. An 11-digit number passes and reaches the password check.
        assertEquals(a.getString(R.string.input_phone_please), tapAndToast(a, R.id.tv_register_or_login));
        ((EditText) a.findViewById(R.id.et_username)).setText("12345");
        assertEquals(a.getString(R.string.input_correct_phone), tapAndToast(a, R.id.tv_register_or_login));
        ((EditText) a.findViewById(R.id.et_username)).setText("13800000000");
        assertEquals(a.getString(R.string.input_password_please), tapAndToast(a, R.id.tv_register_or_login));
    }

    @Test
    public void registerRejectsPasswordWithOtherCharacters() {
        LoginActivity a = open(true);
        ((EditText) a.findViewById(R.id.et_phone_no)).setText("13800000001");
        ((EditText) a.findViewById(R.id.et_captcha)).setText("1234");
        ((EditText) a.findViewById(R.id.et_register_password)).setText("abc_123");
        // Phone and captcha are filled, so only the underscore in "abc_123" can trigger
        // password_format_incorrect.
        assertEquals(a.getString(R.string.password_format_incorrect), tapAndToast(a, R.id.tv_register_or_login));
    }

    @Test
    public void captchaCountsDownSixtySecondsThenReenables() throws Exception {
        LoginActivity a = open(true);
        ((EditText) a.findViewById(R.id.et_phone_no)).setText("13800000002");
        TextView get = a.findViewById(R.id.tv_get_captcha);
        get.performClick();
        String again = a.getString(R.string.get_again);
        // The label changes only after the send is answered, so the test polls rather than
        // asserting straight after the click.
        AppDriver.await("the countdown after the code was sent", () -> get.getText().toString().startsWith(again), AppDriver.IDLE);
        assertEquals(again + "(60)", get.getText().toString());
        assertFalse(get.isEnabled());
        // Clock trace: 60 at the start, then 59 after 1 s. After 57 s more (58 in all) the button
        // is still disabled. After 3 s more (61 in all) the label is back to get_captcha and the
        // button is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(again + "(59)", get.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(57));
        assertFalse(get.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(a.getString(R.string.get_captcha), get.getText().toString());
        assertTrue(get.isEnabled());
    }
}
