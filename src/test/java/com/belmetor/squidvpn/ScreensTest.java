/*
 * Robolectric tests that drive single screens through user actions and check what they show or
 * start. The screens covered are the location map, the settings links, the heartbeat
 * notification's exit action, the region block on the home screen, and the test screen. Each test
 * builds its activities directly, then runs the main looper through AppHost.idleUntil until an
 * asynchronous result appears or a timeout passes. setUp and tearDown bracket every test so that
 * shared preferences hold an ad config and the static flags the tests change go back to their
 * starting values.
 */
package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.activities.AboutUsActivity;
import com.belmetor.squidvpn.activities.LocationActivity;
import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.activities.MineActivity;
import com.belmetor.squidvpn.browser.activities.TestActivity;
import com.belmetor.squidvpn.host.AppHost;
import com.belmetor.squidvpn.host.ShadowGeocoderHost;
import com.belmetor.squidvpn.model.LocationModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.net.service.HeartBeatService;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Before each test, stores the ad config read from the bundled ad_config.json, so screens
        // that show ads have a config to read when they are created.
        SPUtils.saveAdConfig(CommonsUtils.is2Json("ad_config.json"));
    }

    /**
     * Resets the static flags the tests set: the VPN is marked not running and the geocoder is
     * marked available again, so a value one test sets does not carry into the next.
     */
    @After
    public void tearDown() {
        LocalVpnService.IsRunning = false;
        ShadowGeocoderHost.available = true;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and a NullPointerException if the
     * activity has no view with that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LocationActivity location(Intent intent) {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        // The condition never holds, so this always runs the looper for about 300 ms of real time,
        // letting work the screen posts on start run before the test reads it.
        AppHost.idleUntil(() -> false, 300);
        return location;
    }

    @Test
    public void locationShowsTheConnectedServerOnTheMapAndLeavesThroughP3() {
        VpnModel server = new VpnModel();
        server.setCity("Tokyo");
        server.setCountryName("Japan");
        server.setLatitude(35.6762);
        server.setLongitude(139.6503);
        // Set before the screen is built, so it sees a running VPN and shows the server passed in
        // the extra.
        LocalVpnService.IsRunning = true;
        LocationActivity location = location(new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("vpnModel", server));
        assertEquals("Tokyo", text(location, R.id.tv_server_city));
        assertEquals("Japan", text(location, R.id.tv_server_country));
        // Coordinates are shown to three decimals: 35.6762 becomes "35.676" and 139.6503 becomes
        // "139.650".
        assertEquals("35.676", text(location, R.id.tv_lat));
        assertEquals("139.650", text(location, R.id.tv_lng));
        GoogleMap map = ((MapView) location.findViewById(R.id.mv_map)).getMap();
        assertEquals("Tokyo", map.getMarkers().get(0).getTitle());
        // Compared with zero tolerance against 35.68 rather than the 35.6762 given, so whatever
        // sets the camera must produce exactly that value.
        assertEquals(35.68, map.getCameraTarget().latitude, 0);
        assertEquals(10, map.getMaxZoomLevel(), 0);

        // Pressing back does not finish the screen at once; first a full-screen ad has to show and
        // be closed.
        location.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Keeps running the looper for up to 10 s until an ad dialog with a "Close" control shows
        // and is clicked.
        assertTrue(AppHost.idleUntil(AppHost::closeAd, 10000));
        assertTrue(AppHost.idleUntil(location::isFinishing, 5000));
    }

    @Test
    public void locationGeocodesTheStoredLocationOrShowsDashes() {
        LocationModel stored = new LocationModel();
        stored.setLatitude(51.5);
        stored.setLongitude(-0.12);
        // With no vpnModel extra, the screen reads the location saved under "location" in
        // preferences. Here that is only a latitude and longitude for geocoding.
        SPUtils.save("location", JSON.toJSONString(stored));
        LocationActivity found = location(new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class));
        // Geocoding finishes off the first pass of the looper, so the test waits up to 5 s for the
        // city to turn to "London".
        assertTrue(AppHost.idleUntil(() -> "London".equals(text(found, R.id.tv_server_city)), 5000));
        assertEquals("United Kingdom", text(found, R.id.tv_server_country));

        // Makes the geocoder unavailable for the second screen, which then falls back to dashes.
        ShadowGeocoderHost.available = false;
        LocationActivity failed = location(new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class));
        assertTrue(AppHost.idleUntil(() -> "--".equals(text(failed, R.id.tv_lat)), 5000));
        assertEquals("--", text(failed, R.id.tv_server_city));
        // find only returns visible views, so this also checks that the message is shown and not
        // merely present.
        assertNotNull(AppHost.find(failed.getWindow().getDecorView(), "Your location could not be found"));
    }

    @Test
    public void settingsRateShareFeedbackAndAbout() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.tv_evaluate).performClick();
        assertEquals("market://details?id=com.belmetor.squidvpn", shadowOf(mine).getNextStartedActivity().getDataString());
        mine.findViewById(R.id.tv_share).performClick();
        // The share click starts a chooser; the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(mine).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/details?id=com.belmetor.squidvpn"));
        mine.findViewById(R.id.tv_feedback).performClick();
        assertEquals("feedback", ShadowToast.getTextOfLatestToast());
        mine.findViewById(R.id.tv_about).performClick();
        // Robolectric only records started activities, so the About screen is built by hand from
        // the intent the click started.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        assertEquals("Squid VPN V4.2.2", text(about, R.id.tv_version));
    }

    @Test
    public void heartbeatExitFinishesEveryScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MineActivity> mine = Robolectric.buildActivity(MineActivity.class).setup();
        // Waits up to 5 s for the app to start HeartBeatService, then creates it and runs its
        // first start command. The result is null if the service never started.
        ServiceController<HeartBeatService> heartbeat = AppHost.startService(HeartBeatService.class, 5000);
        assertNotNull(heartbeat);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(com.belmetor.squidvpn.utils.Constants.NOTI_ID);
        // Set before the exit intent is delivered, so the final assertion shows that the exit
        // cleared it.
        LocalVpnService.IsRunning = true;
        // The notification's first action carries the exit intent; this reads the intent saved in
        // its PendingIntent instead of firing it.
        Intent exit = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Delivered as a second start command (startId 2) on the service already started with
        // startId 1.
        heartbeat.withIntent(exit).startCommand(0, 2);
        // Exit must finish both open screens, not only the one on top; the test waits up to 5 s.
        assertTrue(AppHost.idleUntil(() -> main.get().isFinishing() && mine.get().isFinishing(), 5000));
        assertTrue(!LocalVpnService.IsRunning);
    }

    @Test
    public void inChinaTheHomeScreenOffersOnlyToLeave() {
        LocationModel china = new LocationModel();
        china.setCountryCode("CN");
        SPUtils.save("location", JSON.toJSONString(china));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Focus is given by hand; the region dialog is read from the latest dialog right after
        // this call.
        main.onWindowFocusChanged(true);
        android.view.View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppHost.find(dialog, "This service is not available in your region."));
        AppHost.find(dialog, "Yes").performClick();
        // Checked without running the looper, so the finish happens during the click itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void testScreenOpensWithItsField() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertNotNull(test.findViewById(R.id.et_ad_placement));
    }
}
