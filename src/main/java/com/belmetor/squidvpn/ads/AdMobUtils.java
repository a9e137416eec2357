/*
 * Loads and shows Google Mobile Ads native, interstitial, app-open and banner ads, and reports
 * each step to Firebase, Branch and Flurry. The load methods take the ad unit id they are given,
 * or resolve one from an ap key through AdsConfigUtils. They time the request from a start
 * timestamp and hand the ad to a callback interface from AdMobs. The show methods attach a
 * FullScreenContentCallback before calling show. Native, interstitial and app-open ads get a
 * paid-event listener that forwards revenue through admobRevenue. Impressions and clicks call
 * AdsConfigUtils.updateLocalAdShow or updateLocalAdClick and write a label into the static
 * AppOpenManager.sAP, which every ad type shares.
 */
package com.belmetor.squidvpn.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEvent;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.functions.FirebaseFunctions;

import io.branch.referral.util.AdType;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields; all state passes through AdsConfigUtils, AppOpenManager.sAP and the ad and
 * callback objects the caller supplies.
 */
public class AdMobUtils {

    /**
     * Delegates with a null ad_pid and default NativeAdOptions, so the id always comes from the
     * configuration for ap.
     */
    public static void loadNativeAds(final String ap, AdMobs.NativeLoadCallback nativeLoadCallback) {
        loadNativeAds(ap, null, new NativeAdOptions.Builder().build(), nativeLoadCallback);
    }

    /**
     * An explicit ad_pid still passes through the empty check in the four-argument form, so an
     * empty string falls back to the configured id.
     */
    public static void loadNativeAds(final String ap, String ad_pid, AdMobs.NativeLoadCallback nativeLoadCallback) {
        loadNativeAds(ap, ad_pid, new NativeAdOptions.Builder().build(), nativeLoadCallback);
    }

    public static void loadNativeAds(final String ap, NativeAdOptions nativeAdOptions, AdMobs.NativeLoadCallback nativeLoadCallback) {
        loadNativeAds(ap, null, nativeAdOptions, nativeLoadCallback);
    }

    /**
     * Checks run in a fixed order: show/click limit, then position lookup, then id resolution, and
     * only then a request. Every early exit calls loadFail(null), so callers must accept a null
     * error. Only the limit exit reports to Firebase; a missing position or an empty id fails
     * without a report.
     */
    public static void loadNativeAds(final String ap, String ad_pid, final NativeAdOptions nativeAdOptions, final AdMobs.NativeLoadCallback nativeLoadCallback) {
        // When either the show limit or the click limit is reached, no network request is made at
        // all.
        if (AdsConfigUtils.isAdShowLimit() || AdsConfigUtils.isAdClickLimit()) {
            LogUtils.d("admob utils native " + ap + " limit");

            FireBaseUtils.getInstance().reportAdErrInfo(ap, "limit");

            if (nativeLoadCallback != null)
                nativeLoadCallback.loadFail(null);
            return;
        }

        AdPositionModel apm = AdsConfigUtils.getAdp(ap);
        if (apm == null) {
            if (nativeLoadCallback != null)
                nativeLoadCallback.loadFail(null);
            return;
        }

        // Example: loadNativeAds("x", cb) passes null here, so the id becomes
        // AdsConfigUtils.getPid(apm.getPid()); if that is also empty, the else branch below fails
        // the load.
        if (TextUtils.isEmpty(ad_pid))
            ad_pid = AdsConfigUtils.getPid(apm.getPid());

        LogUtils.d("admob utils *****>>>>>  ap=" + ap + "  apm=" + apm + "  ad_pid=" + ad_pid);
        if (!TextUtils.isEmpty(ad_pid)) {
            loadNativeAd(ap, ad_pid, nativeAdOptions, nativeLoadCallback);
        } else {
            if (nativeLoadCallback != null)
                nativeLoadCallback.loadFail(null);
        }
    }

    /**
     * Builds the loader straight from the given id with no limit or configuration checks, which
     * only loadNativeAds applies. st2r is captured before the builder, so the reported load time
     * covers building the loader and the network request.
     */
    public static void loadNativeAd(final String ap, final String ad_pid, final NativeAdOptions nativeAdOptions, final AdMobs.NativeLoadCallback nativeLoadCallback) {
        final long st2r = System.currentTimeMillis();
        AdLoader.Builder builder = new AdLoader.Builder(CommonsUtils.getAppContext(), ad_pid);
        AdLoader adLoader = builder.forNativeAd(nativeAd -> {
            // Attached to each fetched ad before it reaches the callback, so revenue reported
            // later while the ad is displayed is tagged with this ad_pid.
            nativeAd.setOnPaidEventListener(value -> admobRevenue(value.getValueMicros(), value.getCurrencyCode(), ad_pid));

            // Example: st2r = 1000 and the ad arrives at 1850, giving loadtime = 850 ms for the
            // log and the Firebase request event.
            long loadtime = System.currentTimeMillis() - st2r;

            if (nativeLoadCallback != null)
                nativeLoadCallback.loaded(nativeAd);

            LogUtils.d("admob utils native " + ap + " load fetched -> loadTime=" + loadtime);

            FireBaseUtils.getInstance().reportAdRequestEvents(ap, loadtime);

            LogUtils.d("v3.2.9.6  => ad_request_" + ap);
        }).withAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                LogUtils.d("admob utils native " + ap + " load closed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                // Here the callback receives the SDK's LoadAdError, unlike the early exits in
                // loadNativeAds, which pass null.
                if (nativeLoadCallback != null)
                    nativeLoadCallback.loadFail(adError);

                FireBaseUtils.getInstance().reportAdErrInfo(ap, adError.getMessage());

                LogUtils.d("admob utils native " + ap + " load fail => " + adError.getMessage());
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

                if (nativeLoadCallback != null)
                    nativeLoadCallback.open();

                LogUtils.d("admob utils native " + ap + " opened");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                // A click is logged to Branch and Flurry, bumps the local click counter and is
                // reported to Firebase under ap.
                new BranchEvent(BRANCH_STANDARD_EVENT.CLICK_AD).setAdType(AdType.NATIVE).logEvent(CommonsUtils.getAppContext());

                FlurryAgent.logEvent(FlurryEvent.AD_CLICK, new FlurryEvent.Params().putString(FlurryEvent.Param.AD_TYPE, "native"));

                LogUtils.d("v3.2.9.6  => ad_click_" + ap);

                AdsConfigUtils.updateLocalAdClick();

                FireBaseUtils.getInstance().reportAdClickEvents(ap);

                LogUtils.d("admob utils native " + ap + " clicked");
                LogUtils.d("v3.2.9.6  => ad_click_" + ap);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();

                // sAP is static and shared by every ad type, so it holds the label of whichever ad
                // last recorded an impression or show.
                AppOpenManager.sAP = ap;

                AdsConfigUtils.updateLocalAdShow();

                new BranchEvent(BRANCH_STANDARD_EVENT.VIEW_AD).setAdType(AdType.NATIVE).logEvent(CommonsUtils.getAppContext());

                FlurryAgent.logEvent(FlurryEvent.AD_IMPRESSION, new FlurryEvent.Params().putString(FlurryEvent.Param.AD_TYPE, "native"));

                LogUtils.d("admob utils native " + ap + " impression");
                // Native impressions are always reported with isCache false.
                FireBaseUtils.getInstance().reportAdShowEvents(ap, false);
                LogUtils.d("v3.2.9.6  => ad_show_" + ap);
            }
        }).withNativeAdOptions(nativeAdOptions).build();

        // Returns at once; results arrive asynchronously through the lambda and listener above.
        adLoader.loadAd(AdsConfigUtils.getAdRequest());
    }

    /**
     * Delegates with a null id, so the configured id for ap is used.
     */
    public static void loadInteAds(final String ap, AdMobs.InteLoadCallback inteLoadCallback) {
        loadInteAds(ap, null, inteLoadCallback);
    }

    /**
     * Unlike loadNativeAds, no show or click limit is checked; only a missing position or an empty
     * id short-circuits, with loadFail(null). st2r is taken before the configuration lookup, so
     * the reported load time includes it.
     */
    public static void loadInteAds(final String ap, String ad_pid, final AdMobs.InteLoadCallback interstitialLoadCallback) {
        final long st2r = System.currentTimeMillis();

        AdPositionModel apm = AdsConfigUtils.getAdp(ap);

        if (apm == null) {
            if (interstitialLoadCallback != null)
                interstitialLoadCallback.loadFail(null);

            return;
        }

        if (TextUtils.isEmpty(ad_pid))
            ad_pid = AdsConfigUtils.getPid(apm.getPid());

        if (!TextUtils.isEmpty(ad_pid)) {
            InterstitialAd.load(CommonsUtils.getAppContext(), ad_pid, AdsConfigUtils.getAdRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // Revenue is tagged with the ad's own unit id from getAdUnitId, not with the
                    // ad_pid variable.
                    interstitialAd.setOnPaidEventListener(value -> admobRevenue(value.getValueMicros(), value.getCurrencyCode(), interstitialAd.getAdUnitId()));
                    long loadtime = System.currentTimeMillis() - st2r;

                    if (interstitialLoadCallback != null)
                        interstitialLoadCallback.loaded(interstitialAd);

                    LogUtils.d("admob utils inte " + ap + " loaded loadTime=" + loadtime);

                    FireBaseUtils.getInstance().reportAdRequestEvents(ap, loadtime);

                    LogUtils.d("v3.2.9.6  => ad_request_" + ap);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // The callback gets the SDK error here, while the two early exits above pass
                    // null.
                    if (interstitialLoadCallback != null)
                        interstitialLoadCallback.loadFail(loadAdError);

                    FireBaseUtils.getInstance().reportAdErrInfo(ap, loadAdError.getMessage());

                    LogUtils.d("admob utils inte " + ap + " load fail => " + loadAdError.getMessage());
                }
            });
        } else {
            if (interstitialLoadCallback != null)
                interstitialLoadCallback.loadFail(null);
        }
    }

    /**
     * The content callback must be attached before show(), since the SDK reports the outcome only
     * through it. A dismissal, a failed show and a null ad all end in inteShowCallback.dismiss(),
     * so the caller sees one end signal in every case. isCache is only forwarded to the show
     * report.
     */
    public static void showInteAds(Activity activity, final String ap, final boolean isCache, InterstitialAd interstitialAd, final AdMobs.InteShowCallback inteShowCallback) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (inteShowCallback != null)
                        inteShowCallback.dismiss();

                    LogUtils.d("admob utils inte dismiss");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // The error is reported before dismiss so the report is not lost if the
                    // caller's dismiss handling throws.
                    FireBaseUtils.getInstance().reportAdErrInfo(ap, adError.getMessage());

                    if (inteShowCallback != null)
                        inteShowCallback.dismiss();

                    LogUtils.d("admob utils inte show fail");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    if (inteShowCallback != null)
                        inteShowCallback.shown();

                    LogUtils.d("admob utils inte showed");

                    // Only a successful show updates sAP and the local show counter; failed shows
                    // and null ads leave both untouched.
                    AppOpenManager.sAP = ap;

                    AdsConfigUtils.updateLocalAdShow();

                    LogUtils.d("admob utils *******>>>>>inte    ap=" + ap);

                    FireBaseUtils.getInstance().reportAdShowEvents(ap, isCache);

                    LogUtils.d("v3.2.9.6  => ad_show_" + ap);

                    new BranchEvent(BRANCH_STANDARD_EVENT.VIEW_AD).setAdType(AdType.INTERSTITIAL).logEvent(CommonsUtils.getAppContext());

                    FlurryAgent.logEvent(FlurryEvent.AD_IMPRESSION, new FlurryEvent.Params().putString(FlurryEvent.Param.AD_TYPE, "inte"));
                }

                @Override
                public void onAdClicked() {
                    // Clicks report under ap, bump the local click counter and log to Branch and
                    // Flurry as the INTERSTITIAL type.
                    super.onAdClicked();

                    AdsConfigUtils.updateLocalAdClick();

                    FireBaseUtils.getInstance().reportAdClickEvents(ap);

                    LogUtils.d("v3.2.9.6  => ad_native_clicked_" + ap + "_inte");

                    new BranchEvent(BRANCH_STANDARD_EVENT.CLICK_AD).setAdType(AdType.INTERSTITIAL).logEvent(CommonsUtils.getAppContext());

                    FlurryAgent.logEvent(FlurryEvent.AD_CLICK, new FlurryEvent.Params().putString(FlurryEvent.Param.AD_TYPE, "inte"));
                }
            });

            // Immersive mode is set before show() so it applies to this display.
            interstitialAd.setImmersiveMode(true);
            interstitialAd.show(activity);
        } else {
            // A null ad is reported and then dismissed, so a caller waiting on the callback can
            // continue its flow.
            FireBaseUtils.getInstance().reportAdErrInfo(ap, "interstitialAd is null");

            LogUtils.d("admob utils inte interstitialAd is null");

            if (inteShowCallback != null)
                inteShowCallback.dismiss();
        }
    }

    /**
     * Uses ad_pid exactly as given, with no position lookup and no empty check. Limit rejections
     * and load errors are reported under the fixed label "p0_inte", while a successful request is
     * reported under ap.
     */
    public static void loadLaunchInteAds(final String ap, String ad_pid, final AdMobs.InteLoadCallback inteLoadCallback) {
        final long st2r = System.currentTimeMillis();

        // Same show/click limit gate as loadNativeAds; when it trips, no request is made and
        // loadFail receives null.
        if (AdsConfigUtils.isAdShowLimit() || AdsConfigUtils.isAdClickLimit()) {
            if (inteLoadCallback != null)
                inteLoadCallback.loadFail(null);

            FireBaseUtils.getInstance().reportAdErrInfo("p0_inte", "p0_inte limit");

            LogUtils.d("admob utils inte p0_inte limit");
            return;
        }

        InterstitialAd.load(CommonsUtils.getAppContext(), ad_pid, AdsConfigUtils.getAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // As in loadInteAds, revenue is tagged with getAdUnitId() of the loaded ad.
                interstitialAd.setOnPaidEventListener(value -> admobRevenue(value.getValueMicros(), value.getCurrencyCode(), interstitialAd.getAdUnitId()));
                long loadtime = System.currentTimeMillis() - st2r;

                if (inteLoadCallback != null)
                    inteLoadCallback.loaded(interstitialAd);

                LogUtils.d("admob utils inte p0_inte loaded loadTime=" + loadtime);

                FireBaseUtils.getInstance().reportAdRequestEvents(ap, loadtime);

                LogUtils.d("v3.2.9.6  => ad_request_" + ap);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (inteLoadCallback != null)
                    inteLoadCallback.loadFail(loadAdError);

                // The error goes to Firebase under "p0_inte" regardless of ap, while the callback
                // still gets the LoadAdError.
                FireBaseUtils.getInstance().reportAdErrInfo("p0_inte", loadAdError.getMessage());

                LogUtils.d("admob utils inte p0_inte load fail => " + loadAdError.getMessage());
            }
        });
    }

    /**
     * Dismissal and show failure both end in dismiss(), the same as in showInteAds. Here, though,
     * shows go through reportAdShowEventsRawPid, and no Branch or Flurry events are logged.
     */
    public static void showLaunchInteAds(final String ap, final boolean isCache, Activity activity, InterstitialAd interstitialAd, final AdMobs.InteShowCallback inteShowCallback) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (inteShowCallback != null)
                        inteShowCallback.dismiss();

                    LogUtils.d("admob utils inte p0_inte dismiss");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Show failures and a null ad are reported under "p0_inte", but clicks and
                    // shows use ap.
                    FireBaseUtils.getInstance().reportAdErrInfo("p0_inte", adError.getMessage());

                    if (inteShowCallback != null)
                        inteShowCallback.dismiss();

                    LogUtils.d("admob utils inte p0_inte show fail");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    if (inteShowCallback != null)
                        inteShowCallback.shown();

                    LogUtils.d("admob utils inte p0_inte showed");

                    // sAP gets the fixed "p0_inte" label here, not ap.
                    AppOpenManager.sAP = "p0_inte";

                    AdsConfigUtils.updateLocalAdShow();

                    // Runs only on a successful show, so a failed show or a null ad never triggers
                    // this cacheAd call.
                    PreCacheInteAds.getInstance().cacheAd("p0_inte");

                    FireBaseUtils.getInstance().reportAdShowEventsRawPid(ap, isCache);

                    LogUtils.d("v3.2.9.6  => ad_show_" + ap);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    AdsConfigUtils.updateLocalAdClick();

                    // Bumps the same local click counter as the other ad types, reporting the
                    // click under ap.
                    FireBaseUtils.getInstance().reportAdClickEvents(ap);

                    LogUtils.d("v3.2.9.6  => ad_native_clicked_" + ap);
                }
            });

            // Immersive mode is set before show(), as in showInteAds.
            interstitialAd.setImmersiveMode(true);
            interstitialAd.show(activity);
        } else {
            FireBaseUtils.getInstance().reportAdErrInfo("p0_inte", "interstitialAd is null");

            LogUtils.d("admob utils inte p0_inte interstitialAd is null");

            if (inteShowCallback != null)
                inteShowCallback.dismiss();
        }
    }

    /**
     * Makes no limit or configuration check; the caller supplies the context and the ad unit id,
     * and the ad is requested in portrait orientation. A successful request is reported as
     * "p1_open", while load errors are reported as "open".
     */
    public static void loadOpenAds(Context context, String ad_pid, final AdMobs.OALoadCallback oaLoadCallback) {
        final long st2r = System.currentTimeMillis();

        AppOpenAd.load(context, ad_pid, AdsConfigUtils.getAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                super.onAdLoaded(appOpenAd);

                // Revenue is tagged with the app-open ad's own unit id.
                appOpenAd.setOnPaidEventListener(value -> admobRevenue(value.getValueMicros(), value.getCurrencyCode(), appOpenAd.getAdUnitId()));

                long loadtime = System.currentTimeMillis() - st2r;

                if (oaLoadCallback != null)
                    oaLoadCallback.loaded(appOpenAd);

                LogUtils.d("admob utils open loaded loadTime=" + loadtime);

                FireBaseUtils.getInstance().reportAdRequestEvents("p1_open", loadtime);

                LogUtils.d("v3.2.9.6  => ad_request_p1_open");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // loadFail receives null rather than the LoadAdError; the error message reaches
                // only the Firebase report and the log.
                if (oaLoadCallback != null)
                    oaLoadCallback.loadFail(null);

                FireBaseUtils.getInstance().reportAdErrInfo("open", loadAdError.getMessage());

                LogUtils.d("admob utils open load fail => " + loadAdError.getMessage());
            }
        });
    }

    /**
     * Unlike the interstitial show methods, a failed show and a null ad call showFail, and dismiss
     * fires only after a real dismissal, so callers must handle both showFail and dismiss to
     * finish their flow.
     */
    public static void showOpenAd(Activity activity, final boolean isCache, AppOpenAd appOpenAd, final AdMobs.OAShowCallback oaShowCallback) {
        if (appOpenAd != null) {
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (oaShowCallback != null)
                        oaShowCallback.dismiss();

                    LogUtils.d("admob utils open dismissed");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Show errors are reported under "open", matching loadOpenAds' error label
                    // rather than the "p1_open" label used for shows and clicks.
                    FireBaseUtils.getInstance().reportAdErrInfo("open", adError.getMessage());

                    if (oaShowCallback != null) {
                        oaShowCallback.showFail(adError);
                    }

                    LogUtils.d("admob utils open show fail");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    if (oaShowCallback != null)
                        oaShowCallback.shown();

                    LogUtils.d("admob utils open showed");

                    // sAP is set to "open", while the show event below goes to Firebase as
                    // "p1_open".
                    AppOpenManager.sAP = "open";

                    AdsConfigUtils.updateLocalAdShow();

                    FireBaseUtils.getInstance().reportAdShowEvents("p1_open", isCache);

                    LogUtils.d("v3.2.9.6  => ad_show_p1_open");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    AdsConfigUtils.updateLocalAdClick();

                    FireBaseUtils.getInstance().reportAdClickEvents("p1_open");

                    LogUtils.d("v3.2.9.6  => ad_native_clicked_p1_open");
                }
            });

            appOpenAd.setImmersiveMode(true);
            // Immersive mode is set first, then show() starts the display; the outcome arrives
            // through the callback above.
            appOpenAd.show(activity);
        } else {
            FireBaseUtils.getInstance().reportAdErrInfo("open", "appOpenAd is null");

            if (oaShowCallback != null) {
                oaShowCallback.showFail(null);
            }

            LogUtils.d("admob utils open appOpenAd is null");
        }
    }

    /**
     * Has no callback: success and failure are visible only through the logs and Firebase. A
     * missing position returns silently with no report, and AdsConfigUtils.isLoadAd(apm) decides
     * whether a banner is requested at all.
     */
    public static void load2ShowBanners(LinearLayout adview_ll, Activity activity, final String ap) {
        AdPositionModel apm = AdsConfigUtils.getAdp(ap);
        if (apm == null)
            return;
        String ad_pid = AdsConfigUtils.getPid(apm.getPid());

        LogUtils.d("admob utils *********>>>>>  ap=" + ap + "  apm=" + apm + "  ad_pid=" + ad_pid);
        if (AdsConfigUtils.isLoadAd(apm)) {
            final long st2r = System.currentTimeMillis();

            // A new AdView is created on every call, with its size from
            // AdsConfigUtils.getAdSize(activity) and the resolved id.
            AdView adView = new AdView(activity.getBaseContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adView.setLayoutParams(layoutParams);
            adView.setAdSize(AdsConfigUtils.getAdSize(activity));
            adView.setAdUnitId(ad_pid);
            // The view is added to the container before loading, so the banner fills in place when
            // the ad arrives.
            adview_ll.addView(adView);

            // The listener is set before loadAd below, so no load, impression or click event
            // arrives before it exists.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    LogUtils.d("admob utils banner " + ap + " Closed");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    LogUtils.d("admob utils banner " + ap + "  Failed: " + loadAdError.getMessage());

                    FireBaseUtils.getInstance().reportAdErrInfo(ap, loadAdError.getMessage());
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    LogUtils.d("admob utils banner " + ap + " Opened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // Measured from st2r, taken just before the view was built, so view setup time
                    // is included.
                    long loadtime = System.currentTimeMillis() - st2r;

                    LogUtils.d("admob utils  banner " + ap + " Loaded -> loadTime=" + loadtime);

                    FireBaseUtils.getInstance().reportAdRequestEvents(ap, loadtime);

                    LogUtils.d("v3.2.9.6  => ad_request_" + ap);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();

                    // Banner impressions record ap in sAP and count toward the local show total,
                    // like native impressions.
                    AppOpenManager.sAP = ap;

                    AdsConfigUtils.updateLocalAdShow();

                    LogUtils.d("admob utils banner " + ap + " showed");

                    FireBaseUtils.getInstance().reportAdShowEvents(ap, false);

                    LogUtils.d("v3.2.9.6  => ad_show_" + ap);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    AdsConfigUtils.updateLocalAdClick();

                    FireBaseUtils.getInstance().reportAdClickEvents(ap);

                    LogUtils.d("admob utils banner " + ap + " clicked");

                    LogUtils.d("v3.2.9.6  => ad_click_" + ap);
                }
            });
            // The fade-in animation from R.anim.fade_in is attached to the view before the request
            // starts.
            adView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
            adView.loadAd(AdsConfigUtils.getAdRequest());
        } else {
            // Reached when isLoadAd returns false; the container gets no view in this case.
            FireBaseUtils.getInstance().reportAdErrInfo(ap, "limit or not displayed");

            LogUtils.d("admob utils banner " + ap + " limit or not displayed");
        }
    }

    // Reports paid-event revenue to the "admob_revenue" cloud function
    private static void admobRevenue(long revenue, String currency, String ids) {
        // The payload is built fresh per paid event. ip is the running model's IP, or "" when
        // LocalVpnService.RunningVpnModel is null. revenue is the micros value as a decimal
        // string, so 1250 micros becomes "1250". adid is read from SPUtils key "google_ad_id",
        // defaulting to "".
        Map<String, Object> data = new HashMap<>();
        if (LocalVpnService.RunningVpnModel != null)
            data.put("ip", LocalVpnService.RunningVpnModel.getIp());
        else
            data.put("ip", "");
        data.put("revenue", String.valueOf(revenue));
        data.put("currency", currency);
        data.put("adid", SPUtils.get("google_ad_id", ""));
        data.put("ad_unit_id", ids);

        // The call is asynchronous and fire-and-forget: both outcomes are only logged, with no
        // retry, and nothing flows back to the ad or its callbacks.
        FirebaseFunctions.getInstance().getHttpsCallable("admob_revenue")
                .call(data)
                .addOnSuccessListener(httpsCallableResult -> LogUtils.d(httpsCallableResult.getData().toString()))
                .addOnFailureListener(e -> LogUtils.d(e.toString()));
    }
}
