/*
 * Runs an in-app multi-tab browser: each tab is a WebFragment in mWebFrgList, with a matching
 * preview bean in mTabsPreviewList that is shown in a two-column grid, and mCurFrgPos indexes both
 * lists. showWebFrg shows one tab by adding it or showing it while hiding the others, then reloads
 * it and sends every tab the new tab count. Edge swipes seen by a gesture detector slide back and
 * forward indicators in, and on release past a threshold they go back or forward. Interstitial ads
 * run at two points: p12 after the exit dialog, which ends in MainActivity starting and this
 * activity finishing, and p13 when switching tabs from the grid, which ends by showing the chosen
 * tab. Each ad uses a preload flag polled by a Handler up to a timeout, and then shows either a
 * cached ad or a freshly loaded one.
 */
package com.belmetor.squidvpn.browser.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.PreCacheInteAds;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.browser.common.TabsPreviewAdapter;
import com.belmetor.squidvpn.browser.common.TabsPreviewBean;
import com.belmetor.squidvpn.browser.database.CollectionDao;
import com.belmetor.squidvpn.browser.database.DownloadDao;
import com.belmetor.squidvpn.browser.database.KeywordHistoryDao;
import com.belmetor.squidvpn.browser.fragment.WebFragment;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.Constants;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends BaseActivity {

    private LinearLayout llBack;
    private LinearLayout llForward;
    private ImageView ivBack;
    private ImageView ivAdd;
    private ImageView ivClear;
    private RelativeLayout rlTabsPreview;
    private RecyclerView rvTabsPreview;

    /**
     * Open tabs. mCurFrgPos is used as an index into this list and into mTabsPreviewList, so the
     * two are kept in step by addCurTab, removeTab and the clear button.
     */
    private List<WebFragment> mWebFrgList;
    private int mCurFrgPos;
    private FragmentManager mFrgMgr;
    /**
     * The tab on screen. showWebFrg and removeTab set it, and the VPN listener, swipe actions,
     * back key and exit dialog read it.
     */
    private WebFragment mCusWebFrg;

    /**
     * Preview snapshots of tabs, filled by addCurTab. Adding a tab is refused once this list holds
     * more than 18 entries.
     */
    private List<TabsPreviewBean> mTabsPreviewList;
    private TabsPreviewAdapter mTabsPreviewAdapter;

    /**
     * Registered at the end of setListener and removed in onDestroy, so VPN status callbacks stop
     * once the activity is destroyed.
     */
    private LocalVpnService.onStatusChangedListener mStatusChangedListener = null;

    //p12
    private boolean isShowP12 = false;
    /**
     * True once the p12 preload has succeeded or failed, or when no load is needed. The polling
     * handler waits on this flag.
     */
    private boolean mP12LoadResult = false;
    /**
     * Polls mP12LoadResult while a loading view is up. handleP12Result clears it, after which
     * sendP12Msg posts nothing.
     */
    private Handler mP12Handler = null;
    /**
     * Milliseconds waited so far. Each poll adds LOADING_LX_INTERVAL, and the total is compared
     * with SquidApp.sConnectTimeout.
     */
    private long mP12LoadingTime = 0;
    //p13
    private boolean isShowP13 = false;
    /**
     * Same role for p13 as mP12LoadResult has for p12.
     */
    private boolean mP13LoadResult = false;
    /**
     * Polls mP13LoadResult. handleP13Result clears it.
     */
    private Handler mP13Handler = null;
    /**
     * Milliseconds waited for p13, grown and compared in the same way as mP12LoadingTime.
     */
    private long mP13LoadingTime = 0;
    /**
     * Set once the p13 request has run out of time, so an ad that comes later is cached.
     */
    private boolean mP13TimedOut = false;

    private GestureDetectorCompat mDetector;
    /**
     * Screen width in px. It finds swipes that start at the right edge and is the resting X of
     * llForward, which keeps it just off screen.
     */
    private int mScreeWidth = 0;
    /**
     * Indicator width in px (30dp). llBack rests at X = -mActionWidth, just off the left edge.
     */
    private int mActionWidth = 0;
    /**
     * A swipe counts only if it starts within 50 px of the left or right edge.
     */
    private static final int ACTION_START_MARGIN = 50;
    /**
     * Horizontal travel in px at which an indicator turns green and arms its action.
     */
    private static final int ACTION_CONFIRM_MARGIN = 200;
    /**
     * Armed by onScroll and used up on ACTION_UP in dispatchTouchEvent. At most one of the two is
     * set, because each edge branch clears the other flag.
     */
    private boolean mShowLeftAction = false;
    private boolean mShowRightAction = false;

    @Override
    protected int setLayoutId() {
        return R.layout.activity_browser;
    }

    @Override
    protected void initView() {
        llBack = findViewById(R.id.ll_back);
        llForward = findViewById(R.id.ll_forward);
        ivBack = findViewById(R.id.iv_back);
        ivAdd = findViewById(R.id.iv_add);
        ivClear = findViewById(R.id.iv_clear);
        rlTabsPreview = findViewById(R.id.rl_tabs_preview);
        rvTabsPreview = findViewById(R.id.rv_tabs_preview);

        mScreeWidth = CommonsUtils.getScreenWidth();
        // Converted once, here, so the swipe math works only in pixels.
        mActionWidth = CommonsUtils.dip2px(30);
    }

    @Override
    protected void initData() {
        mCurFrgPos = 0;
        mWebFrgList = new ArrayList<>();
        // The browser opens with one blank tab at index 0.
        mWebFrgList.add(new WebFragment());
        mFrgMgr = getSupportFragmentManager();

        //init tab preview
        initTabsPreview();

        // showWebFrg(0) adds the first fragment to fl_container, because it is not yet attached.
        showWebFrg(mCurFrgPos);
    }

    /**
     * Stores tpb as the preview of the current tab (appended or replaced through addCurTab) and
     * then opens the grid, so the current tab's card is up to date.
     */
    public void showTabsPreview(TabsPreviewBean tpb) {
        addCurTab(mCurFrgPos, tpb);
        showTabs();
    }

    /**
     * switch frame position or reload
     *
     * @param newFrgPos
     */
    private void showWebFrg(int newFrgPos) {

        // Removing or clearing tabs can empty the list. A fresh blank tab then makes index 0
        // valid, so callers pass 0 in that case.
        if (mWebFrgList.size() == 0) {
            mWebFrgList.add(new WebFragment());
            //reset
            if (rlTabsPreview.getVisibility() != View.GONE) {
                this.getWindow().setNavigationBarColor(Color.WHITE);
                this.getWindow().setStatusBarColor(Color.WHITE);
                rlTabsPreview.setVisibility(View.GONE);
            }
        }
        // newFrgPos must be inside the list, or get throws IndexOutOfBoundsException.
        mCurFrgPos = newFrgPos;
        FragmentTransaction transaction = mFrgMgr.beginTransaction();
        mCusWebFrg = mWebFrgList.get(mCurFrgPos);
        // For an attached tab, one transaction shows the chosen tab and hides every other one, so
        // only one WebView is visible in the container.
        if (mCusWebFrg.isAdded()) {
            for (int i = 0; i < mWebFrgList.size(); i++) {
                if (mCurFrgPos == i) {
                    transaction.show(mCusWebFrg);
                } else {
                    transaction.hide(mWebFrgList.get(i));
                }
            }
            transaction.commit();
        } else {
            // A tab that is not yet attached is added to fl_container instead.
            transaction.add(R.id.fl_container, mCusWebFrg).commit();
        }

        // Showing a tab closes the grid and brings back the white system bars that showTabs
        // darkened.
        if (rlTabsPreview.getVisibility() != View.GONE) {
            this.getWindow().setNavigationBarColor(Color.WHITE);
            this.getWindow().setStatusBarColor(Color.WHITE);
            rlTabsPreview.setVisibility(View.GONE);
        }
        // The tab reloads every time it is shown, including when the grid switches to it.
        mCusWebFrg.reload();

        //dispatch num
        dispatchNumMsg();
    }

    /**
     * Appends the tab at curPos if it is new, otherwise replaces it
     *
     * @param curPos
     * @param tpb
     */
    private void addCurTab(int curPos, TabsPreviewBean tpb) {
        // With curPos equal to the size, the bean is appended; a smaller curPos replaces the
        // entry. For example, with 2 entries, curPos 2 appends at index 2 and curPos 1 overwrites
        // entry 1. A larger curPos would make add throw.
        if (curPos == mTabsPreviewList.size()) {
            mTabsPreviewList.add(curPos, tpb);
        } else {
            mTabsPreviewList.set(curPos, tpb);
        }
    }

    /**
     * dispatch index msg
     */
    private void dispatchNumMsg() {
        // Every tab gets the same total; with three tabs, each receives 3.
        if (mWebFrgList != null && mWebFrgList.size() > 0) {
            int num = mWebFrgList.size();
            for (WebFragment wf : mWebFrgList) {
                wf.setPageNum(num);
            }
        }
    }

    @Override
    protected void setListener() {
        // The back icon only closes the grid; it does not change the tab.
        ivBack.setOnClickListener(v -> {
            if (rlTabsPreview.getVisibility() != View.GONE) {
                this.getWindow().setNavigationBarColor(Color.WHITE);
                this.getWindow().setStatusBarColor(Color.WHITE);
                rlTabsPreview.setVisibility(View.GONE);
                //dispatch num
                dispatchNumMsg();
            }
        });
        ivAdd.setOnClickListener(v -> {
            // The cap is checked against the preview list, not against mWebFrgList.
            if (mTabsPreviewList != null && mTabsPreviewList.size() > 18) {
                return;
            }
            // Appends a blank tab and shows it as the last index.
            mWebFrgList.add(new WebFragment());
            showWebFrg(mWebFrgList.size() - 1);
        });
        ivClear.setOnClickListener(v -> {
            // Resets everything to a single blank tab at index 0.
            mCurFrgPos = 0;
            mTabsPreviewList.clear();

            // The old tabs leave the fragment manager with the list.
            FragmentTransaction clear = mFrgMgr.beginTransaction();
            for (WebFragment frg : mWebFrgList) {
                clear.remove(frg);
            }
            clear.commit();
            // A new list replaces the old one after the old fragments have been removed, so
            // showWebFrg then adds a fresh fragment.
            mWebFrgList = new ArrayList<>();
            mWebFrgList.add(new WebFragment());
            // Pushes the now empty preview list to the grid.
            mTabsPreviewAdapter.setDiffNewData(mTabsPreviewList);
            this.getWindow().setNavigationBarColor(Color.WHITE);
            this.getWindow().setStatusBarColor(Color.WHITE);
            rlTabsPreview.setVisibility(View.GONE);
            //dispatch num
            showWebFrg(mCurFrgPos);
        });

        mStatusChangedListener = new LocalVpnService.onStatusChangedListener() {
            @Override
            public void onStatusChanged(String status, Boolean isRunning) {
                // A running status finishes a connect only when the current tab set mIsConnect.
                // The flag is cleared first so that a repeated callback does not run
                // handleConnectAction twice, and the tab's mDefaultVpnModel is saved as JSON under
                // "last_server".
                if (isRunning) {
                    if (mCusWebFrg.mIsConnect) {
                        mCusWebFrg.mIsConnect = false;
                        LogUtils.d("首页  VPN服务启动成功");
                        SPUtils.save("last_server", JSON.toJSONString(mCusWebFrg.mDefaultVpnModel));
                        mCusWebFrg.handleConnectAction();
                    } else {
                        // A running status with no connect pending on the current tab is reported
                        // as an analytics event.
                        LogUtils.d("首页  connect_status_callback_exception");
                        FireBaseUtils.getInstance().reportEvents("connect_status_callback_exception");
                    }
                } else {
                    LogUtils.d("这里是走的Fragment断开连接");
                }
            }

            @Override
            public void onLogReceived(String s) {

            }

            @Override
            public void onSpeedChanged(long up, long down) {

            }
        };
        LocalVpnService.addOnStatusChangedListener(mStatusChangedListener);

        mDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            // The two indicator backgrounds are loaded once, when the detector is built, and are
            // reused on every scroll.
            private final Drawable grey = ContextCompat.getDrawable(getBaseContext(), R.drawable.shape_bg_eee_r25);
            private final Drawable green = ContextCompat.getDrawable(getBaseContext(), R.drawable.shape_bg_gree_r25);

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                // If either event is missing, the scroll is not claimed.
                if (e1 != null && e2 != null) {
                    // Vertical drift between the down event and the current event. A swipe with 30
                    // px or more of drift triggers neither edge action.
                    float offsetY = Math.abs(e1.getY() - e2.getY());
                    //swipe from the left edge: back
                    if (e1.getX() < ACTION_START_MARGIN && offsetY < 30) {
                        mShowRightAction = false;
                        // Rightward travel from the left edge.
                        int offset = (int) (e2.getX() - e1.getX());
                        // Travel under 40 px with more than 15 px of vertical drift is rejected,
                        // so a mostly vertical move does not start the indicator.
                        if (offset < 40 && offsetY > 15) {
                            return false;
                        }
                        // Below 200 px, llBack follows the finger at X = -mActionWidth + offset.
                        // For example, a width of 90 px and an offset of 60 give X = -30, partly
                        // on screen. At 200 px or more it stops moving, turns green and arms the
                        // back action.
                        if (offset < ACTION_CONFIRM_MARGIN) {
                            mShowLeftAction = false;
                            llBack.setX(-mActionWidth + offset);
                            llBack.setBackground(grey);
                        } else {
                            mShowLeftAction = true;
                            llBack.setBackground(green);
                        }
                    }
                    //swipe from the right edge: forward
                    if (e1.getX() > (mScreeWidth - ACTION_START_MARGIN) && showForward() && offsetY < 30) {
                        mShowLeftAction = false;
                        // Leftward travel from the right edge.
                        int offset = (int) (e1.getX() - e2.getX());
                        if (offset < 40 && offsetY > 15) {
                            return false;
                        }
                        if (offset < ACTION_CONFIRM_MARGIN) {
                            mShowRightAction = false;
                            // For example, width 1080 and offset 100 put llForward at X = 980,
                            // sliding in from the right.
                            llForward.setX(mScreeWidth - offset);
                            llForward.setBackground(grey);
                        } else {
                            mShowRightAction = true;
                            llForward.setBackground(green);
                        }
                    }
                    // The scroll is claimed whenever both events exist, even if neither edge
                    // branch matched.
                    return true;
                }
                return false;
            }
        });
    }

    private boolean showForward() {
        return mCusWebFrg != null && mCusWebFrg.canForward();
    }

    @Override
    protected void onDestroy() {
        // The DAOs are closed before the VPN listener is removed and the base class tears down.
        closeAllDB();
        LocalVpnService.removeOnStatusChangedListener(mStatusChangedListener);
        super.onDestroy();
    }

    /**
     * Static, so it closes the three DAO singletons without needing an instance.
     */
    public static void closeAllDB() {
        CollectionDao.getInstance().close();
        DownloadDao.getInstance().close();
        KeywordHistoryDao.getInstance().close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every back key press is consumed here; backAction decides between closing the grid,
        // going back in the page and exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void backAction() {
        // The order of checks matters: an open grid closes first, then page history is used, and
        // only then does the exit dialog appear.
        if (rlTabsPreview.getVisibility() == View.VISIBLE) {
            this.getWindow().setNavigationBarColor(Color.WHITE);
            this.getWindow().setStatusBarColor(Color.WHITE);
            rlTabsPreview.setVisibility(View.GONE);
            //dispatch num
            dispatchNumMsg();
        } else if (mCusWebFrg != null && mCusWebFrg.canGoBack()) {
            mCusWebFrg.onKeyBack();
        } else {
            exitBrowser();
        }
    }

    public void exitBrowser() {
        showExitTips();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Preloads p12 on every start, so the ad can load while the user browses and showP12Ad
        // finds it ready on exit.
        loadP12Ads(SquidApp.sPlacement.getP12());
    }

    private void loadP12Ads(AdPositionModel apm) {
        mP12LoadingTime = 0;
        // When the placement allows an ad, the method creates the polling handler, marks the ad to
        // show, and starts a load unless caching is on and the cache already holds a valid ad.
        // Success and failure both set the result flag, so a poll waits only until the outcome is
        // known.
        if (AdsConfigUtils.isLoadAd(apm)) {
            mP12Handler = new Handler(s -> {
                switch (s.what) {
                    // Each poll either shows once the load is done, or re-posts after another
                    // interval until the accumulated wait reaches sConnectTimeout, and then
                    // reports a timeout and leaves. For example, an interval of 500 and a timeout
                    // of 5000 allow about ten re-posts.
                    case Constants.LOADING_WHAT:
                        if (mP12LoadResult) {
                            closeLoading();
                            showP12Ad(false);
                        } else if (mP12LoadingTime < SquidApp.sConnectTimeout) {
                            mP12LoadingTime = mP12LoadingTime + Constants.LOADING_LX_INTERVAL;
                            sendP12Msg();
                        } else {
                            closeLoading();
                            FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p12");
                            handleP12Result();
                        }
                        break;
                }
                return false;
            });
            isShowP12 = true;
            mP12LoadResult = false;

            if (!(apm.isCache() && CacheInteAds.getsInstance().validCache())) {
                AdMobUtils.loadInteAds("p12", new AdMobs.InteLoadCallback() {
                    @Override
                    public void loadFail(@NonNull AdError adError) {
                        mP12LoadResult = true;
                    }

                    @Override
                    public void loaded(@NonNull InterstitialAd interstitialAd) {
                        // A loaded ad is cached instead of shown; showP12Ad takes it from
                        // CacheInteAds later.
                        CacheInteAds.getsInstance().addCache(interstitialAd);
                        mP12LoadResult = true;
                    }
                });
            } else {
                mP12LoadResult = true;
            }
        } else {
            // With no ad allowed, the flags send showP12Ad straight to handleP12Result.
            isShowP12 = false;
            mP12LoadResult = true;
        }
    }

    /**
     * Used when no cached ad is at hand. A timer of sAdRequestTimeout leaves the browser if the
     * load does not finish in time, and a load that fails also leaves.
     */
    private void load2ShowP12() {
        showLoading();
        final CountDownTimer p12TimeOut = new CountDownTimer(SquidApp.sAdRequestTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // If this fires, handleP12Result schedules finish, so a load that arrives later
                // sees isFinishing and caches the ad instead of showing it.
                handleP12Result();
            }
        }.start();
        FireBaseUtils.getInstance().reportEvents("pg_report_p12_load");
        AdMobUtils.loadInteAds("p12", new AdMobs.InteLoadCallback() {
            @Override
            public void loadFail(@NonNull AdError adError) {
                FireBaseUtils.getInstance().reportEvents("pg_report_p12_load_fail");
                p12TimeOut.cancel();
                closeLoading();
                handleP12Result();
            }

            @Override
            public void loaded(@NonNull InterstitialAd interstitialAd) {
                p12TimeOut.cancel();
                closeLoading();
                // An ad that loads while the activity is finishing goes into CacheInteAds for
                // later use.
                if (!isFinishing()) {
                    FireBaseUtils.getInstance().reportEvents("pg_report_p12_show");
                    AdMobUtils.showInteAds(BrowserActivity.this, "p12", false, interstitialAd, new AdMobs.InteShowCallback() {
                        @Override
                        public void shown() {
                            // Once shown, another p12 ad is pre-cached.
                            PreCacheInteAds.getInstance().cacheAd("p12");
                        }

                        @Override
                        public void dismiss() {
                            // Closing the ad is what moves on to MainActivity.
                            handleP12Result();
                        }
                    });
                } else {
                    FireBaseUtils.getInstance().reportEvents("pg_report_p12_cache");
                    CacheInteAds.getsInstance().addCache(interstitialAd);
                }
            }
        });
    }

    /**
     * Order of checks: no ad wanted leads to handleP12Result; a pending load shows the loading
     * view and starts polling; a missing placement leads to handleP12Result; caching with a cached
     * ad shows it; any other case loads one now. The exit flag is passed on to showInteAds.
     */
    private void showP12Ad(boolean exit) {
        if (isShowP12) {
            if (mP12LoadResult) {
                AdPositionModel p12 = SquidApp.sPlacement.getP12();
                if (p12 != null) {
                    if (p12.isCache()) {
                        InterstitialAd interstitialAd = CacheInteAds.getsInstance().fetchCache();
                        if (interstitialAd != null) {
                            FireBaseUtils.getInstance().reportEvents("pg_report_p12_show");
                            AdMobUtils.showInteAds(BrowserActivity.this, "p12", exit, interstitialAd, new AdMobs.InteShowCallback() {
                                @Override
                                public void shown() {
                                    PreCacheInteAds.getInstance().cacheAd("p12");
                                }

                                @Override
                                public void dismiss() {
                                    handleP12Result();
                                }
                            });
                        } else {
                            load2ShowP12();
                        }
                    } else {
                        load2ShowP12();
                    }
                } else {
                    handleP12Result();
                }
            } else {
                // Polls only while mP12Handler exists, since sendP12Msg skips the post when it is
                // null.
                showLoading();
                sendP12Msg();
            }
        } else {
            handleP12Result();
        }
    }

    private void sendP12Msg() {
        if (mP12Handler != null) {
            mP12Handler.sendEmptyMessageDelayed(Constants.LOADING_WHAT, Constants.LOADING_LX_INTERVAL);
        }
    }

    /**
     * Ends the p12 flow by stopping polling, starting MainActivity with isBrowser true, and then
     * finishing this activity 200 ms later.
     */
    private void handleP12Result() {
        if (mP12Handler != null) {
            mP12Handler.removeCallbacksAndMessages(null);
        }
        mP12Handler = null;
        startActivity(new Intent(BrowserActivity.this, MainActivity.class).putExtra("isBrowser", true));
        try {
            new Handler().postDelayed(this::finish, 200);
        } catch (Exception ex) {
            FireBaseUtils.getInstance().reportEvents("finish_err");
        }
    }

    /**
     * Saves the bean as the preview of the current tab, then appends and shows a blank tab. The
     * new tab gets a preview entry only on a later call.
     */
    public void addTab(TabsPreviewBean tabsPreviewBean) {
        if (mTabsPreviewList != null && mTabsPreviewList.size() > 18) {
            return;
        }
        addCurTab(mCurFrgPos, tabsPreviewBean);
        mWebFrgList.add(new WebFragment());
        showWebFrg(mWebFrgList.size() - 1);
    }

    /**
     * The p13 counterpart of loadP12Ads. It is run again after each p13 ad is shown or fails, so
     * that the next tab switch has a preload under way.
     */
    private void loadP13Ads(AdPositionModel apm) {
        mP13LoadingTime = 0;
        if (AdsConfigUtils.isLoadAd(apm)) {
            mP13Handler = new Handler(s -> {
                switch (s.what) {
                    case Constants.LOADING_WHAT_P13:
                        if (mP13LoadResult) {
                            closeLoading();
                            showP13Ad(false);
                        } else if (mP13LoadingTime < SquidApp.sConnectTimeout) {
                            mP13LoadingTime = mP13LoadingTime + Constants.LOADING_LX_INTERVAL;
                            sendP13Msg();
                        } else {
                            closeLoading();
                            FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p13");
                            handleP13Result();
                        }
                        break;
                }
                return false;
            });
            isShowP13 = true;
            mP13LoadResult = false;

            if (!(apm.isCache() && CacheInteAds.getsInstance().validCache())) {
                AdMobUtils.loadInteAds("p13", new AdMobs.InteLoadCallback() {
                    @Override
                    public void loadFail(@NonNull AdError adError) {
                        mP13LoadResult = true;
                    }

                    @Override
                    public void loaded(@NonNull InterstitialAd interstitialAd) {
                        CacheInteAds.getsInstance().addCache(interstitialAd);
                        mP13LoadResult = true;
                    }
                });
            } else {
                mP13LoadResult = true;
            }
        } else {
            isShowP13 = false;
            mP13LoadResult = true;
        }
    }

    private void load2ShowP13() {
        // Reset before each attempt, so only this attempt's timer decides whether a late ad is
        // shown.
        mP13TimedOut = false;
        showLoading();
        final CountDownTimer p13TimeOut = new CountDownTimer(SquidApp.sAdRequestTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                //最长等待时长
                mP13TimedOut = true;
                FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p13");
                // Shows the chosen tab without the ad.
                handleP13Result();
            }
        }.start();
        FireBaseUtils.getInstance().reportEvents("pg_report_p13_load");
        AdMobUtils.loadInteAds("p13", new AdMobs.InteLoadCallback() {
            @Override
            public void loadFail(@NonNull AdError adError) {
                FireBaseUtils.getInstance().reportEvents("pg_report_p13_load_fail");
                p13TimeOut.cancel();
                closeLoading();
                handleP13Result();
                // After a failed load, a new preload is started for the next switch.
                loadP13Ads(SquidApp.sPlacement.getP13());
            }

            @Override
            public void loaded(@NonNull InterstitialAd interstitialAd) {
                p13TimeOut.cancel();
                closeLoading();
                // The activity keeps running after a p13 timeout, so isFinishing alone would let a
                // late ad cover the tab; mP13TimedOut sends that ad to the cache instead.
                if (!isFinishing() && !mP13TimedOut) {
                    FireBaseUtils.getInstance().reportEvents("pg_report_p13_show");
                    AdMobUtils.showInteAds(BrowserActivity.this, "p13", false, interstitialAd, new AdMobs.InteShowCallback() {
                        @Override
                        public void shown() {
                            // Once shown, a new p13 preload is started for the next switch.
                            loadP13Ads(SquidApp.sPlacement.getP13());
                        }

                        @Override
                        public void dismiss() {
                            handleP13Result();
                        }
                    });
                } else {
                    FireBaseUtils.getInstance().reportEvents("pg_report_p13_cache");
                    CacheInteAds.getsInstance().addCache(interstitialAd);
                }
            }
        });
    }

    /**
     * Same decision tree as showP12Ad, but every outcome ends by showing the tab at mCurFrgPos
     * instead of leaving.
     */
    private void showP13Ad(boolean exit) {
        if (isShowP13) {
            if (mP13LoadResult) {
                AdPositionModel p13 = SquidApp.sPlacement.getP13();
                if (p13 != null) {
                    if (p13.isCache()) {
                        InterstitialAd interstitialAd = CacheInteAds.getsInstance().fetchCache();
                        if (interstitialAd != null) {
                            FireBaseUtils.getInstance().reportEvents("pg_report_p13_show");
                            AdMobUtils.showInteAds(BrowserActivity.this, "p13", exit, interstitialAd, new AdMobs.InteShowCallback() {
                                @Override
                                public void shown() {
                                    loadP13Ads(SquidApp.sPlacement.getP13());
                                }

                                @Override
                                public void dismiss() {
                                    handleP13Result();
                                }
                            });
                        } else {
                            load2ShowP13();
                        }
                    } else {
                        load2ShowP13();
                    }
                } else {
                    handleP13Result();
                }
            } else {
                showLoading();
                sendP13Msg();
            }
        } else {
            // With no ad to show, the tab is shown and a new preload is started, so a later switch
            // can check the placement again.
            handleP13Result();
            loadP13Ads(SquidApp.sPlacement.getP13());
        }
    }

    private void sendP13Msg() {
        if (mP13Handler != null) {
            mP13Handler.sendEmptyMessageDelayed(Constants.LOADING_WHAT_P13, Constants.LOADING_LX_INTERVAL);
        }
    }

    /**
     * Ends the p13 flow. mCurFrgPos was already set to the clicked tab in the grid listener, so
     * that tab is the one shown.
     */
    private void handleP13Result() {
        if (mP13Handler != null) {
            mP13Handler.removeCallbacksAndMessages(null);
        }
        mP13Handler = null;
        closeLoading();
        showWebFrg(mCurFrgPos);
    }

    /**
     * Exit dialog; on confirm clears the chosen data and shows the p12 ad
     */
    private void showExitTips() {
        String[] tips = new String[]{getString(R.string.exit_browser_it1), getString(R.string.exit_browser_it2)};
        // Both options start checked; the choice listener keeps this array in step with the
        // dialog.
        boolean[] selected = new boolean[]{true, true};
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_browser_tips)
                .setMultiChoiceItems(tips, selected, (dialog, which, isChecked) -> selected[which] = isChecked)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Only the current tab's cache is cleared.
                    if (selected[0]) {
                        if (mCusWebFrg != null) {
                            mCusWebFrg.clearTheCache();
                        }
                    }

                    // A failure while deleting the keyword history is only printed, so showP12Ad
                    // still runs.
                    try {
                        if (selected[1]) {
                            KeywordHistoryDao.getInstance().deleteAll();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The true exit flag is passed on to the ad display.
                    showP12Ad(true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {

                })
                .show();
    }

    /**
     * init tab preview
     */
    private void initTabsPreview() {
        mTabsPreviewList = new ArrayList<>();
        // The grid has two columns.
        rvTabsPreview.setLayoutManager(new GridLayoutManager(this, 2));
        mTabsPreviewAdapter = new TabsPreviewAdapter(mTabsPreviewList);
        rvTabsPreview.setAdapter(mTabsPreviewAdapter);

        // The close icon on a card is routed to removeTab by the child click listener.
        mTabsPreviewAdapter.addChildClickViewIds(R.id.iv_close);
        mTabsPreviewAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Switching to a different tab while a p13 ad may show first sets mCurFrgPos, so that
            // handleP13Result later opens that tab. It then preloads and shows at once; unless
            // caching already holds an ad, showP13Ad starts polling with the loading view.
            if (position != mCurFrgPos && showSwitchAd()) {
                mCurFrgPos = position;
                loadP13Ads(SquidApp.sPlacement.getP13());
                showP13Ad(false);
            } else {
                // Clicking the current tab, or any tab when ads are limited, shows it directly.
                showWebFrg(position);
            }
        });
        mTabsPreviewAdapter.setOnItemChildClickListener((adapter, view, position) -> removeTab(position));
    }

    /**
     * Keeps mCurFrgPos on the same tab after removal. Removing the current tab falls back to 0,
     * which is then shown, and removing an earlier one shifts it down, e.g. current 3 and removing
     * 1 gives 2. Removing a later tab leaves it unchanged.
     */
    private void removeTab(int position) {
        if (position == mCurFrgPos) {
            mCurFrgPos = 0;
        } else if (position < mCurFrgPos) {
            mCurFrgPos = mCurFrgPos - 1;
            // Guard against going below zero.
            if (mCurFrgPos < 0) {
                mCurFrgPos = 0;
            }
        }
        // Detaches the fragment before the lists drop it, so the fragment manager does not keep a
        // tab the lists no longer track.
        mFrgMgr.beginTransaction().remove(mWebFrgList.get(position)).commit();
        // Selection is set from the new mCurFrgPos before the card is removed from the adapter.
        mTabsPreviewAdapter.setSelected(mCurFrgPos);
        mTabsPreviewAdapter.removeAt(position);
        mWebFrgList.remove(position);
        // Removing the last tab goes through showWebFrg, which creates a blank tab at index 0.
        if (mWebFrgList.size() == 0) {
            showWebFrg(mCurFrgPos);
        } else if (!mWebFrgList.contains(mCusWebFrg)) {
            mCusWebFrg = mWebFrgList.get(mCurFrgPos);
            mFrgMgr.beginTransaction().show(mCusWebFrg).commit();
        }
    }

    /**
     * True only when a placement is loaded, neither the show limit nor the click limit is reached,
     * and p13 exists with a probability above zero.
     */
    private boolean showSwitchAd() {
        if (SquidApp.sPlacement == null) {
            return false;
        }
        AdPositionModel address = SquidApp.sPlacement.getP13();
        return !AdsConfigUtils.isAdShowLimit() && !AdsConfigUtils.isAdClickLimit() && address != null && address.getProbability() > 0.000000;
    }

    /**
     * Opens the grid with dark system bars, refreshes its data, highlights the current tab and
     * scrolls to it.
     */
    private void showTabs() {
        if (rvTabsPreview != null && mTabsPreviewAdapter != null) {
            if (rlTabsPreview.getVisibility() != View.VISIBLE) {
                this.getWindow().setNavigationBarColor(Color.BLACK);
                this.getWindow().setStatusBarColor(Color.DKGRAY);
                rlTabsPreview.setVisibility(View.VISIBLE);
            }
            mTabsPreviewAdapter.setDiffNewData(mTabsPreviewList);
            mTabsPreviewAdapter.setSelected(mCurFrgPos);
            mTabsPreviewAdapter.notifyDataSetChanged();
            rvTabsPreview.smoothScrollToPosition(mCurFrgPos);
        }
    }

    /**
     * Every touch goes to the detector first, so onScroll can move and arm the indicators before
     * the views handle the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        // On release, an armed action plays its animation and then runs. With nothing armed, both
        // indicators go back off screen.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mShowLeftAction) {
                mShowLeftAction = false;
                // Slides llBack from its current offset to translationX 0 over 200 ms, then runs
                // the same logic as the back key.
                ObjectAnimator oa = ObjectAnimator.ofFloat(llBack, "translationX", llBack.getX() + mActionWidth, 0);
                oa.setDuration(200);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        backAction();
                    }
                });
                oa.start();
            } else if (mShowRightAction) {
                mShowRightAction = false;
                // Slides llForward out to the right over 500 ms, then moves the current tab
                // forward.
                ObjectAnimator oa = ObjectAnimator.ofFloat(llForward, "translationX", mScreeWidth);
                oa.setDuration(500);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mCusWebFrg != null) {
                            mCusWebFrg.goForward();
                        }
                    }
                });
                oa.start();
            } else {
                // A partly shown indicator that was not armed goes back to its resting position.
                if (llBack.getX() > -mActionWidth) {
                    llBack.setX(-mActionWidth);
                }
                if (llForward.getX() < mScreeWidth) {
                    llForward.setX(mScreeWidth);
                }
            }
        }
        // The event is still dispatched normally, so the page keeps receiving its touches while a
        // swipe is tracked.
        return super.dispatchTouchEvent(event);
    }
}
