/*
 * Checks a guest start. The launcher opens the splash, which gives way to Main on the "Bradavan"
 * tab. Tapping each tab's label then shows that tab's fragment, and no gateway user is set.
 */
package com.brilevan.ucanwell.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.ui.MainActivity_;
import com.brilevan.ucanwell.ui.WelcomeActivity_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    @Test
    public void launcherShowsTheSplashThenMainWithItsFiveTabsAsAGuest() throws Exception {
        CloudServer.start(0);
        AppDriver app = new AppDriver();
        // launch returns the first activity, which is expected to be the splash.
        assertEquals(WelcomeActivity_.class, app.launch().getClass());

        // The splash is expected to have handed over to Main after 3.5 seconds.
        app.waitSeconds(3.5);
        FragmentActivity main = (FragmentActivity) app.top();
        assertEquals(MainActivity_.class, main.getClass());
        assertEquals("Bradavan", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());

        // Each pair is the label tapped and the fragment tag it should show. The devices tab comes
        // last, so the loop ends back on the default tab.
        String[][] tabs = { { "房间", "Room" }, { "场景", "Scene" }, { "发现", "Discovery" }, { "我的", "Profile" },
                { "设备", "Bradavan" } };
        for (String[] tab : tabs) {
            app.tap(tab[0]);
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tab[1]);
            assertTrue(tab[1] + " shows", shown != null && shown.isVisible());
        }
        assertTrue(app.describe().contains("tv_pager: 点击体验"));
        // A guest start leaves the gateway user as the empty string.
        assertEquals("", MyApp.gatewayUser);
    }
}
