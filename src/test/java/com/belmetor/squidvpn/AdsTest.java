/*
 * Robolectric tests that drive the app's ad flows end to end: launch ads and ads on return from
 * the background, daily show and click limits, and the country-keyed interstitial and native
 * caches. They also cover the template views, banners, app-open ads and tip dialogs. Each test
 * starts from the bundled ad config saved by config, which tests also use to change single
 * settings first. Static values a test changes, the ad load delay and the cache time, are reset
 * after it, and every wait through AppHost.idleUntil carries a time limit.
 */
package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.activities.ConnectFailedActivity;
import com.belmetor.squidvpn.activities.LaunchActivity;
import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.activities.MineActivity;
import com.belmetor.squidvpn.activities.SplashActivity;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheInteAds;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.host.AppHost;
import com.belmetor.squidvpn.model.LocalAdShowModel;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.CustomDialogUtils;
import com.belmetor.squidvpn.utils.DialogInterface;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.ads.nativetemplates.CountdownView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        // Stores the bundled config unchanged, undoing any change an earlier test saved.
        config(c -> { });
        CacheInteAds.getsInstance().fetchCache("none");
    }

    @After
    public void tearDown() {
        // Puts back what tests change: 300 for the load delay, and 90 * 60 * 1000 = 5,400,000 for
        // the cache time, the value BackendTest expects after a fresh start.
        MobileAds.loadDelayMillis = 300;
        SquidApp.sCacheTime = 90 * 60 * 1000;
    }

    /** The bundled ad config, changed as given, stored and applied. */
    private static void config(Consumer<JSONObject> change) {
        JSONObject config = CommonsUtils.is2Json("ad_config.json");
        // The change edits the parsed object in place before it is saved.
        change.accept(config);
        SPUtils.saveAdConfig(config);
    }

    private static JSONObject placement(JSONObject config, String position) {
        // Returns the object inside config, so put or remove on it edits what config then saves;
        // placement(c, "p0") reads placement[0].p0.
        return config.getJSONArray("placement").getJSONObject(0).getJSONObject(position);
    }

    private static int mainStarts(Activity launch) {
        int starts = 0;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // a later call counts only activities started since.
        for (android.content.Intent i; (i = shadowOf(launch).getNextStartedActivity()) != null; ) {
            starts += i.getComponent().getClassName().equals(MainActivity.class.getName()) ? 1 : 0;
        }
        return starts;
    }

    @Test
    public void launchAdsLeadToTheHomeScreenOnce() {
        // native, then closed
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        View close = launch.get().findViewById(R.id.close);
        // Waits up to 5000 for the close control; the headline then carries the squid-p-native
        // unit the ad was loaded under.
        assertTrue(AppHost.idleUntil(close::isShown, 5000));
        assertEquals("Ad headline · squid-p-native", ((TextView) launch.get().findViewById(R.id.primary)).getText().toString());
        close.performClick();
        // Closing the ad is expected to start MainActivity exactly once.
        assertEquals(1, mainStarts(launch.get()));

        // native from the cache
        config(c -> placement(c, "p0").put("cache", true));
        while (CacheNativeAds.getsInstance().fetchCache() != null) {
            // taken out: only the ad loaded below is cached
        }
        // Loaded under the unit id "cached-unit", so the headline checked below shows whether the
        // launch used this cached ad rather than loading its own.
        AdMobUtils.loadNativeAd("p0", "cached-unit", new com.google.android.gms.ads.nativead.NativeAdOptions.Builder().build(), new AdMobs.NativeLoadCallback() {
            public void loaded(NativeAd nativeAd) {
                CacheNativeAds.getsInstance().addCache(nativeAd);
            }

            public void loadFail(AdError error) {
            }

            public void open() {
            }
        });
        // The launch is built only once the cache holds a valid ad.
        assertTrue(AppHost.idleUntil(() -> CacheNativeAds.getsInstance().validCache(), 5000));
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Ad headline · cached-unit", ((TextView) launch.get().findViewById(R.id.primary)).getText().toString());
        // a launch that is gone before its cached ad shows
        CacheNativeAds.getsInstance().addCache(new NativeAd("gone", null, null));
        Robolectric.buildActivity(LaunchActivity.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // interstitial, shown and closed
        config(c -> placement(c, "p0").put("nativeR", 0));
        ActivityController<LaunchActivity> inte = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(AppHost.idleUntil(AppHost::closeAd, 5000));
        // The condition is never true, so this call only runs the looper for 100 ms, which lets
        // the close reach the launch before starts are counted.
        AppHost.idleUntil(() -> false, 100);
        assertEquals(1, mainStarts(inte.get()));

        // interstitial that does not come in time
        config(c -> c.put("adRequestTimeout", 60000));
        // The ad takes 20 s to load while the config allows 60 s for a request. The launch is
        // still expected to be finishing within 9 s, to have started home once by 24 s, and to
        // leave the late ad in the cache.
        MobileAds.loadDelayMillis = 20000;
        ActivityController<LaunchActivity> late = Robolectric.buildActivity(LaunchActivity.class).setup();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(late.get().isFinishing());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(1, mainStarts(late.get()));
        assertTrue(CacheInteAds.getsInstance().validCache());
    }

    @Test
    public void backFromBackgroundShowsTheP1AdThenReturns() {
        // Registers the process lifecycle owner, which the app needs in order to see itself go to
        // the background and come back.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // With openAdInterval at 0, coming back one second after leaving is expected to show an
        // ad.
        config(c -> c.put("openAdInterval", 0));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The app stops, stays one second in the background, then starts again, and that return is
        // what launches SplashActivity.
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.start().resume();
        ActivityController<SplashActivity> splash = AppHost.startNext(SplashActivity.class);
        assertNotNull(splash);
        assertTrue(AppHost.idleUntil(AppHost::closeAd, 5000));
        assertTrue(AppHost.idleUntil(splash.get()::isFinishing, 5000));
        // The splash finishes after the ad closes and hands back to the home screen, which is
        // still running.
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void showsAreCountedAndTheDailyLimitsStopLoads() {
        // Seeds today's show count at 3, so one show should raise it to 4.
        SPUtils.save("local_ad_show", JSON.toJSONString(new LocalAdShowModel(3, System.currentTimeMillis())));
        List<InterstitialAd> loaded = new ArrayList<>();
        AdMobUtils.loadInteAds("p2", new AdMobs.InteLoadCallback() {
            public void loaded(InterstitialAd ad) {
                loaded.add(ad);
            }

            public void loadFail(AdError error) {
            }
        });
        assertTrue(AppHost.idleUntil(() -> !loaded.isEmpty(), 5000));
        Activity activity = Robolectric.buildActivity(MineActivity.class).setup().get();
        AdMobUtils.showInteAds(activity, "p2", false, loaded.get(0), null);
        // Showing puts up a dialog and raises the stored count from 3 to 4.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, JSON.parseObject((String) SPUtils.get("local_ad_show", ""), LocalAdShowModel.class).getShowAdCount());

        SquidApp.sAdShowLimit = 3;
        // A count of 4 against a limit of 3 is over the limit.
        assertTrue(AdsConfigUtils.isAdShowLimit());
        AdError[] refused = {null};
        boolean[] failed = {false};
        AdMobUtils.loadNativeAds("p19", new AdMobs.NativeLoadCallback() {
            public void loaded(NativeAd nativeAd) {
            }

            public void loadFail(AdError error) {
                failed[0] = true;
                refused[0] = error;
            }

            public void open() {
            }
        });
        // loadFail ran before this line with no idling, and with a null error, so callbacks must
        // accept a null AdError when the limit refuses a load.
        assertTrue(failed[0]);
        assertNull(refused[0]);
        // a new day
        SPUtils.save("local_ad_show", JSON.toJSONString(new LocalAdShowModel(9, System.currentTimeMillis() - 2 * 86400000L)));
        AdsConfigUtils.initLocalAdInfo();
        assertFalse(AdsConfigUtils.isAdShowLimit());
        // shows since midnight, in a zone east of UTC, are still today's
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
            // 00:00:01 today in Tokyo is 15:00:01 of the previous day in UTC. These 9 shows
            // therefore count as today's only if days are taken in the local zone.
            java.util.Calendar midnight = java.util.Calendar.getInstance();
            midnight.setTimeInMillis(System.currentTimeMillis());
            midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
            midnight.set(java.util.Calendar.MINUTE, 0);
            midnight.set(java.util.Calendar.SECOND, 1);
            SPUtils.save("local_ad_show", JSON.toJSONString(new LocalAdShowModel(9, midnight.getTimeInMillis())));
            AdsConfigUtils.initLocalAdInfo();
            assertTrue(AdsConfigUtils.isAdShowLimit());
        } finally {
            // Restoring the default zone keeps later tests in the original zone.
            java.util.TimeZone.setDefault(zone);
        }

        SquidApp.sAdClickLimit = 2;
        AdsConfigUtils.updateLocalAdClick();
        // Two clicks stay under a limit of 2 and the third reaches it; isLoadAd then refuses even
        // with an argument of 1.0.
        AdsConfigUtils.updateLocalAdClick();
        assertFalse(AdsConfigUtils.isAdClickLimit());
        AdsConfigUtils.updateLocalAdClick();
        assertTrue(AdsConfigUtils.isAdClickLimit());
        assertFalse(AdsConfigUtils.isLoadAd(1.0));
    }

    @Test
    public void cachesHandOutFreshAdsOfTheCountryAndPreCachingFillsThem() throws Exception {
        PreCacheInteAds.getInstance().cacheAd("p4");
        // PreCacheInteAds fills the interstitial cache; fetchCache() then hands the ad out once
        // and is empty afterwards.
        assertTrue(AppHost.idleUntil(() -> CacheInteAds.getsInstance().validCache(), 5000));
        InterstitialAd cached = CacheInteAds.getsInstance().fetchCache();
        assertNotNull(cached);
        assertNull(CacheInteAds.getsInstance().fetchCache());

        CacheInteAds.getsInstance().addCache(cached, "DE");
        // The cache is keyed by country: a DE ad is not handed out for US, but it is for DE, which
        // takes it out of the cache.
        assertNull(CacheInteAds.getsInstance().fetchCache("US"));
        assertSame(cached, CacheInteAds.getsInstance().fetchCache("DE"));
        // an unknown country takes another country's ad, handed out once
        CacheInteAds.getsInstance().addCache(cached, "DE");
        assertSame(cached, CacheInteAds.getsInstance().fetchCache("UNKNOW"));
        assertNull(CacheInteAds.getsInstance().fetchCache("UNKNOW"));

        NativeAd[] ads = new NativeAd[1];
        AdMobUtils.loadNativeAds("p19", new AdMobs.NativeLoadCallback() {
            public void loaded(NativeAd nativeAd) {
                ads[0] = nativeAd;
            }

            public void loadFail(AdError error) {
            }

            public void open() {
            }
        });
        assertTrue(AppHost.idleUntil(() -> ads[0] != null, 5000));
        // The native cache follows the same rule: a US ad goes to UNKNOW once.
        CacheNativeAds.getsInstance().addCache(ads[0], "US");
        assertSame(ads[0], CacheNativeAds.getsInstance().fetchCache("UNKNOW"));
        assertNull(CacheNativeAds.getsInstance().fetchCache("UNKNOW"));
        CacheNativeAds.getsInstance().addCache(ads[0], "US");
        // A 1 ms cache time and a 5 ms sleep make the cached ad stale, so it is neither valid nor
        // handed out; tearDown restores the cache time.
        SquidApp.sCacheTime = 1;
        Thread.sleep(5);
        assertFalse(CacheNativeAds.getsInstance().validCache("US"));
        assertNull(CacheNativeAds.getsInstance().fetchCache("US"));
    }

    @Test
    public void templateViewsShowTheNativeAd() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        View middle = mine.findViewById(R.id.ctv_native);
        // Waits for MineActivity's middle template to show, then looks in it for the headline and
        // the call-to-action text.
        assertTrue(AppHost.idleUntil(middle::isShown, 5000));
        assertNotNull(AppHost.find(middle, "Ad headline · squid-p-native"));
        assertNotNull(AppHost.find(middle, "Open"));

        // the home screen shows the cached P19 ad in the big template when it resumes
        assertTrue(AppHost.idleUntil(() -> CacheNativeAds.getsInstance().validCache(), 5000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View big = main.findViewById(R.id.tv_native);
        assertTrue(big.isShown());
        assertNotNull(AppHost.find(big, "Open"));

        // a countdown started twice still counts down once
        CountdownView countdown = new CountdownView(mine, null);
        countdown.setMaxTime(3);
        List<Integer> heard = new ArrayList<>();
        countdown.addCountdownListener(heard::add);
        countdown.start();
        // The second start must not add a run: each value from 3 down to 0 is heard exactly once.
        countdown.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(3, 2, 1, 0), heard);

        // the failed screen loads its own p17 ad
        config(c -> c.getJSONArray("placement").getJSONObject(0).remove("p5"));
        ConnectFailedActivity failed = Robolectric.buildActivity(ConnectFailedActivity.class).setup().get();
        assertTrue(AppHost.idleUntil(() -> AppHost.find(failed.findViewById(R.id.tv_native), "Ad headline · squid-p-native") != null, 5000));
    }

    @Test
    public void bannerAndAppOpenAdsLoadAndShow() {
        Activity activity = Robolectric.buildActivity(MineActivity.class).setup().get();
        android.widget.LinearLayout holder = new android.widget.LinearLayout(activity);
        // Loads the p6 banner into a bare LinearLayout, which should then hold a view with the
        // unit's ad text.
        AdMobUtils.load2ShowBanners(holder, activity, "p6");
        assertTrue(AppHost.idleUntil(() -> AppHost.find(holder, "Ad · squid-p-native") != null, 5000));

        com.google.android.gms.ads.appopen.AppOpenAd[] open = {null};
        AdMobUtils.loadOpenAds(activity, activity.getString(R.string.admob_p1_open), new AdMobs.OALoadCallback() {
            public void loaded(com.google.android.gms.ads.appopen.AppOpenAd appOpenAd) {
                open[0] = appOpenAd;
            }

            public void loadFail(AdError error) {
            }
        });
        assertTrue(AppHost.idleUntil(() -> open[0] != null, 5000));
        List<String> events = new ArrayList<>();
        AdMobUtils.showOpenAd(activity, false, open[0], new AdMobs.OAShowCallback() {
            public void shown() {
                events.add("shown");
            }

            public void showFail(AdError adError) {
                events.add("fail");
            }

            public void dismiss() {
                events.add("dismiss");
            }
        });
        // Closing the ad and idling 100 ms delivers the dismiss, so events hold shown and then
        // dismiss, with no failure.
        assertTrue(AppHost.closeAd());
        AppHost.idleUntil(() -> false, 100);
        assertEquals("[shown, dismiss]", events.toString());
    }

    @Test
    public void dialogsShowTheirTextsAndCallBack() {
        Activity activity = Robolectric.buildActivity(MineActivity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        // Every dialog click is recorded, so the final list shows which button each dialog passed
        // to its callback, and in what order.
        CustomDialogUtils.showTipsDialog(activity, "Tips text", "OK", R.color.white, v -> clicks.add("ok"));
        View tips = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppHost.find(tips, "Tips text"));
        AppHost.find(tips, "OK").performClick();

        CustomDialogUtils.showTwoButtonDialog(activity, "Two buttons", "Left", R.color.gray, "Right", R.color.white,
                new DialogInterface.OnLeftAndRightClickListener() {
                    public void clickLeftButton(View v) {
                        clicks.add("left");
                    }

                    public void clickRightButton(View v) {
                        clicks.add("right");
                    }
                });
        View two = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppHost.find(two, "Two buttons"));
        AppHost.find(two, "Right").performClick();

        // The reward dialog passes the tapped view, and its text "Watch" is what gets recorded.
        CustomDialogUtils.showRewardTipsDialog(activity, v -> clicks.add(((TextView) v).getText().toString()));
        View reward = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppHost.find(reward, "Watch a short ad to unlock this server?"));
        AppHost.find(reward, "Watch").performClick();
        assertEquals("[ok, right, Watch]", clicks.toString());
        // The tap on Watch also closed the reward dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
