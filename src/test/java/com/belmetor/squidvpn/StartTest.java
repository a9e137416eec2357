/*
 * Launches the app twice from its launcher screen through AppHost.launch. AppHost.launch closes
 * the launch ad and returns the home screen only if the launcher then started it. The first launch
 * checks the Connect label and waits until a default server is saved and the first-open flag is
 * cleared. After destroying that screen, the second launch checks that no other screen was started
 * and that the stored server's label is shown.
 */
package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.host.AppHost;
import com.belmetor.squidvpn.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToHomeScreenAndShowsTheStoredServer() {
        // Cleared before the first launch, so the test starts with no placement set.
        SquidApp.sPlacement = null;
        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class, 10000);
        // Null means the launcher did not finish within 10 s, or the next screen it started was
        // not MainActivity.
        assertNotNull(main);
        assertEquals("Connect", ((TextView) main.get().findViewById(R.id.tv_connect)).getText().toString());

        // no backend: three retries, then the bundled list
        assertTrue(AppHost.idleUntil(() -> !"".equals(SPUtils.get("default_server", "")), 10000));
        // The default of true is returned when the key is absent, so false shows that the first
        // launch wrote it.
        assertEquals(false, SPUtils.get("first_open", true));
        main.pause().stop().destroy();

        ActivityController<MainActivity> again = AppHost.launch(MainActivity.class, 10000);
        assertNotNull(again);
        // launch has already taken the MainActivity intent, so any intent left here means a
        // further screen was started on the second launch.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Free", ((TextView) again.get().findViewById(R.id.tv_country)).getText().toString());
    }
}
