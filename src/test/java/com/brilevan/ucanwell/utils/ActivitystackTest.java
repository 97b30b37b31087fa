package com.brilevan.ucanwell.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitystackTest {

    public static class LoginActivity extends Activity {
    }

    /** Like the class AndroidAnnotations generates. */
    public static class LoginActivity_ extends LoginActivity {
    }

    public static class WelcomeActivity extends Activity {
    }

    public static class WelcomeActivity_ extends WelcomeActivity {
    }

    private static <T extends Activity> T open(Class<T> c) {
        T activity = Robolectric.buildActivity(c).create().get();
        Activitystack.addActivity(activity);
        return activity;
    }

    @After
    public void clear() {
        Activitystack.finishAll();
    }

    @Test
    public void finishOtherKeepsTheNamedScreenAlsoInItsGeneratedClass() {
        Activity welcome = open(WelcomeActivity_.class);
        Activity login = open(LoginActivity_.class);
        Activity other = open(Activity.class);

        Activitystack.finishOther("LoginActivity");

        assertTrue(welcome.isFinishing());
        assertTrue(other.isFinishing());
        assertFalse(login.isFinishing());
        assertSame(login, Activitystack.getFirstActivity());
    }

    @Test
    public void finishActvtityClosesOnlyTheNamedOne() {
        Activity welcome = open(WelcomeActivity_.class);
        Activity login = open(LoginActivity_.class);

        Activitystack.finishActvtity("LoginActivity_");

        assertTrue(login.isFinishing());
        assertFalse(welcome.isFinishing());
        assertSame(welcome, Activitystack.getWelcomeActivity());
    }

    @Test
    public void finishAllEmptiesTheStack() {
        Activity welcome = open(WelcomeActivity_.class);

        Activitystack.finishAll();

        assertTrue(welcome.isFinishing());
        assertNull(Activitystack.getFirstActivity());
        assertNull(Activitystack.getWelcomeActivity());
    }
}
