/*
 * Runs one browser tab on an AgentWeb view, alongside a home panel of shortcut tiles and a top bar
 * that shows the chosen VPN server and its connection state. A connect attempt tests the node
 * through ApiService and then starts LocalVpnService; if the test fails, reconnection tries the
 * saved servers for the same country one by one before it opens the failure page. Around a
 * connect, the p2, p4 and p5 ad loaders each set a polling Handler over mLoadResult when their
 * placement is enabled, and the poll ends in showConnectInteAd or toResultPage. toResultPage then
 * picks the report or failure page from mDetectResult. mDefaultTab holds the current page's URL,
 * title and icon; the web clients write it, and loadWeb, the menu and the tab actions read it.
 * onCreate must build mDefaultTab before onCreateView finds the views, sets listeners and creates
 * the web view, in that order.
 */
package com.belmetor.squidvpn.browser.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSONObject;
import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.DownloadingListener;
import com.download.library.Extra;
import com.download.library.ResourceRequest;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.activities.ConnectFailedActivity;
import com.belmetor.squidvpn.activities.ConnectReportActivity;
import com.belmetor.squidvpn.activities.ServerListActivity;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheInteAds;
import com.belmetor.squidvpn.ads.PreCacheNativeAds;
import com.belmetor.squidvpn.base.BaseFragment;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.browser.activities.BrowserActivity;
import com.belmetor.squidvpn.browser.activities.CollectionActivity;
import com.belmetor.squidvpn.browser.common.CollectionBean;
import com.belmetor.squidvpn.browser.common.CustomPermissionInterceptor;
import com.belmetor.squidvpn.browser.common.MiddlewareChromeClient;
import com.belmetor.squidvpn.browser.common.MiddlewareWebViewClient;
import com.belmetor.squidvpn.browser.common.RecommendUrlAdapter;
import com.belmetor.squidvpn.browser.common.RecommendUrlBean;
import com.belmetor.squidvpn.browser.common.TabsPreviewBean;
import com.belmetor.squidvpn.browser.common.UIController;
import com.belmetor.squidvpn.browser.common.DownloadBean;
import com.belmetor.squidvpn.browser.database.CollectionDao;
import com.belmetor.squidvpn.browser.database.DownloadDao;
import com.belmetor.squidvpn.browser.utils.UIUtils;
import com.belmetor.squidvpn.browser.widgets.ClearCacheDialog;
import com.belmetor.squidvpn.browser.widgets.CollectSuccessPopup;
import com.belmetor.squidvpn.browser.widgets.CollectionEditPopup;
import com.belmetor.squidvpn.browser.widgets.FullScreenDialog;
import com.belmetor.squidvpn.browser.widgets.MenuPopup;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.api.ApiService;
import com.belmetor.squidvpn.net.api.RequestCallback;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.AppInfo;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.Constants;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.belmetor.squidvpn.utils.ServerLogoUpdater;
import com.belmetor.squidvpn.utils.ToastUtils;
import com.google.android.ads.nativetemplates.CustomBrowserTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.appbar.AppBarLayout;
import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.DefaultDownloadImpl;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.NestedScrollAgentWebView;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebListenerManager;
import com.just.agentweb.WebViewClient;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must be a BrowserActivity, because onAttach casts its context to that type; tab
 * previews, new tabs and quitting are all handed to it.
 */
public class WebFragment extends BaseFragment {

    private static final String TAG = "WebFragment";
    /**
     * Number of open tabs shown in the bottom bar; setPageNum may run before the view exists, so
     * the value is kept here and applied in initData.
     */
    private int mPageNum = 1;
    protected AgentWeb mAgentWeb;
    /**
     * True from onPageStarted until onPageFinished or an error callback; goForward, canForward and
     * addCollection read it.
     */
    private boolean isLoading = false;
    /**
     * When set, the next visited-history update clears the web cache once and resets this flag.
     */
    private boolean mNeedClearHistory = false;
    private ImageView ivHome,ivMenu,ivForward,ivCountry,ivNewTab,ivPageNum;
    private TextView tvSearch,tvAddressBar,tvPageNum,tvCountry,tvConnectTime;
    private CoordinatorLayout clCoordinator;
    private RecyclerView rvRecommendUrl;
    private RelativeLayout rlBot;
    private LinearLayout llContent,llServers;
    private BrowserActivity mBrowserActivity;
    /**
     * Current page state: the web clients copy URL, title and favicon into it, and loadWeb loads
     * its URL; created in onCreate and replaced by the home button.
     */
    private TabsPreviewBean mDefaultTab;
    /**
     * Set only through updateServerInfo; connect, failure and success paths read its country code
     * for event reporting and pass it to the result pages.
     */
    public VpnModel mDefaultVpnModel;
    private RecommendUrlAdapter mRecommendUrlAdapter;
    private List<RecommendUrlBean> mRecommendUrlList;
    private LottieAnimationView lavConnecting;
    /**
     * Set to true when startVPNService schedules a service start.
     */
    public boolean mIsConnect;

    /**
     * Reset to zero by each ad loader and compared against SquidApp.sConnectTimeout by its polling
     * Handler.
     */
    private long mLoadingTime = 0; //已经轮询的时间(毫秒，每次轮询增加200)
    /**
     * Polling Handler for connect-time ads; each enabled loader replaces it, and sendMsg does
     * nothing while it is null.
     */
    private Handler mHandler = null;

    /**
     * Bottom-bar native ad view, filled by showNativeAd.
     */
    private CustomBrowserTemplateView tvNative;

    // 当前连接时长
    private long mConnectTime = 0;
    /**
     * Ticks the connection timer; initConnectTimeTimer rebuilds it, and removeConnTimeMsg clears
     * its queue.
     */
    private Handler mCTHandler;
    // 当前连接状态 -1:白色 0:灰色转圈 1绿色
    private int mConnectStatus = -1;
    // 连接结果&ttl
    private boolean mDetectResult,mLoadResult;
    // 当前key(国家&free&fast)服务器列表
    private List<VpnModel> mCountryServers;
    // 重连次数
    private int mReconnCount = 0;
    /**
     * Set by loadConnectInteAds; it chooses between the p2 branch and the p4/p5 branch in
     * showConnectInteAd.
     */
    private boolean mIsShowP2;
    // 是否允许加载p4结果
    public static boolean sLoadP4Result, sShowP4 = false;
    //服务器列表页面返回后重新连接所选服务器
    ActivityResultLauncher<Intent> intentActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Returns from ServerListActivity: it flips the arrow back, and if a server came
                // back with RESULT_OK it drops the current connection, saves the choice and tests
                // the new node.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Reverses the 0 to 180 degree rotation that showServersPopup starts, so the
                    // arrow points back once the list closes, picked or not.
                    ObjectAnimator animator = ObjectAnimator.ofFloat( ivForward, "rotationX", 180F, 0F);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.setDuration(600);
                    animator.setRepeatCount(0);
                    animator.start();
                    // A cancel or a missing intent leaves the current connection and UI untouched
                    // apart from the arrow.
                    if(result.getData()!=null&&result.getResultCode()== Activity.RESULT_OK){
                        VpnModel vpnModel = (VpnModel) (result.getData().getSerializableExtra("selectVpn"));
                        // 断开连接
                        stopVPNService();
                        // The white state is set briefly before the connecting state so the top
                        // bar drops any connected styling before the spinner shows.
                        updateConnectStatusUI(-1);
                        // 保存最近选择的服务器并更新顶部UI
                        SPUtils.saveSelectVpnModel(vpnModel);
                        updateServerInfo(vpnModel);
                        updateConnectStatusUI(0);
                        // Clears any earlier ad result so a later poll does not treat an old load
                        // as finished.
                        mLoadResult = false;
                        // mDefaultVpnModel is the newly picked server here, because
                        // updateServerInfo assigned it just above.
                        FireBaseUtils.getInstance().reportConnectEvents("connect", mDefaultVpnModel.getCountryCode());
                        checkNodeConnection(mDefaultVpnModel);
                    }
                }
            });

    /**
     * Shows the spinner, then asks ApiService to test the node. A positive connectTime starts the
     * VPN; a zero or negative value moves on to reconnection; a request failure goes straight to
     * detectFailure. The success path starts mDefaultVpnModel, not the argument, and the two match
     * because both callers run updateServerInfo on the model first.
     */
    private void checkNodeConnection(VpnModel model) {
        updateConnectStatusUI(0);
        ApiService.testConnect(model).subscribe(new RequestCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                detectFailure();
            }

            @Override
            public void onResponses(JSONObject jsonObject) {
                long connectTime = jsonObject.getLong("connectTime");
                if (connectTime > 0) {
                    // Recorded so toResultPage can later pick the report page over the failure
                    // page.
                    mDetectResult = true;
                    Intent intent = null;
                    try {
                        // A null intent means the service can start at once; otherwise the intent
                        // is launched and the answer comes back to onActivityResult under
                        // START_VPN_SERVICE_REQUEST_CODE.
                        intent = LocalVpnService.prepare(CommonsUtils.getAppContext());
                        if (intent == null) {
                            // Resets the static running state before the new start, so the service
                            // picks up the newly assigned RunningVpnModel.
                            stopVPNService();
                            startVPNService(mDefaultVpnModel);
                        } else {
                            startActivityForResult(intent, Constants.START_VPN_SERVICE_REQUEST_CODE);
                        }
                    } catch (Exception e) {
                        // Any exception from preparing or starting ends the attempt with a toast
                        // and the white state, without the failure page.
                        ToastUtils.showLongToast("The VPN service module is missing or damaged");
                        updateConnectStatusUI(-1);
                    }
                } else {
                    reconnection();
                }
            }
        });
    }

    /**
     * Walks the servers saved under "country_servers" for the current country, one per failed
     * test. mReconnCount indexes the list, so with three saved servers the first three failures
     * try indexes 0, 1 and 2, and the fourth finds 3 is not below 3 and reports failure. An empty
     * saved string fails at once.
     */
    private void reconnection() {
        String countryServers = (String) SPUtils.get("country_servers", "");
        if(!TextUtils.isEmpty(countryServers)) {
            // A null list marks a fresh retry sequence; it is built once and kept until
            // detectFailure or showConnectInteAd sets it back to null.
            if (mCountryServers == null) {
                mReconnCount = 0;
                mCountryServers = new ArrayList<>();
                List<VpnModel> vpnModels = CommonsUtils.getCountryServers(countryServers, mDefaultVpnModel.getCountryCode());
                // A null lookup leaves the list empty, so the size check below sends the attempt
                // straight to detectFailure.
                if(vpnModels!=null) {
                    LogUtils.d("首页  初始化重连操作，最多可重连" + vpnModels.size() + "次");
                    mCountryServers.addAll(vpnModels);
                }
            }
            if (mReconnCount < mCountryServers.size()) {
                LogUtils.d("首页  重连第"+(mReconnCount+1)+"次");
                VpnModel vpnModel = mCountryServers.get(mReconnCount);
                // The candidate inherits the free or fast type of the original pick, so the top
                // bar label stays the same.
                vpnModel.setVpnType(mDefaultVpnModel.getVpnType());
                mReconnCount++;
                FireBaseUtils.getInstance().reportEvents("net_ttl_connect_"+vpnModel.getCountryCode());
                // Makes the candidate the default model, which the success branch of
                // checkNodeConnection then starts.
                updateServerInfo(vpnModel);
                checkNodeConnection(vpnModel);
            } else {
                LogUtils.d("首页  重连失败");
                detectFailure();
            }
        }else {
            LogUtils.d("首页  没有重连机会");
            detectFailure();
        }
    }

    private void detectFailure() {
        // The false result makes any later toResultPage call choose the failure page.
        mDetectResult = false;
        // Reset so the next connect starts retries from the first saved server again.
        mReconnCount = 0;
        mCountryServers = null;
        FireBaseUtils.getInstance().reportEvents("net_ttl_connect_failed_"+mDefaultVpnModel.getCountryCode());
        // Also stops the VPN state, resets the top bar and stops the timer.
        toConnectFailedAct();
    }

    /**
     * Rebuilds the home grid: two fixed sites, up to eight saved collections in the order the DAO
     * returns them, then an "Add" tile if fewer than ten entries exist. With three collections
     * that gives five tiles plus "Add"; with eight or more it gives ten tiles and no "Add". Until
     * initData creates the list and adapter, calls return without effect.
     */
    private void handleRecommendUrlData(){
        if(mRecommendUrlList==null||mRecommendUrlAdapter==null){
            return;
        }
        // The same list instance belongs to the adapter, so it is cleared and refilled in place.
        mRecommendUrlList.clear();
        mRecommendUrlList.add(new RecommendUrlBean(R.drawable.icon_home_youtube,"Youtube","https://m.youtube.com/"));
        mRecommendUrlList.add(new RecommendUrlBean(R.drawable.icon_home_facebook,"Facebook","https://m.facebook.com/"));
        try {
            List<CollectionBean> collectionBeanList = CollectionDao.getInstance().findAll();
            for (int i = 0; i < 8 && i < collectionBeanList.size(); i++) {
                CollectionBean collectionBean = collectionBeanList.get(i);
                mRecommendUrlList.add(new RecommendUrlBean(collectionBean.getIconPath(),collectionBean.getTitle(),collectionBean.getUrl()));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(mRecommendUrlList.size()<10){
            // The item click handler in initData recognizes this tile by its "Add" title, not by
            // its URL.
            mRecommendUrlList.add(new RecommendUrlBean(R.drawable.icon_home_addto,"Add","about:blank"));
        }
        mRecommendUrlAdapter.setDiffNewData(mRecommendUrlList);
        mRecommendUrlAdapter.notifyDataSetChanged();
    }

    private void init(View view) {
        // Views must be found first, because both the listeners and initData use them.
        initView(view);
        setListener();
        initData();
    }

    /**
     * Restarts the connection timer from the "connected_time" saved in toConnectSuccessAct. If no
     * value is stored, the default is now, so counting starts near zero. Each tick adds
     * CONN_INTERVAL and schedules the next one; for example, a value saved 90 s ago starts the
     * display at 90 s. The text only shows in the connected state set by updateConnectStatusUI.
     */
    private void initConnectTimeTimer() {
        // Clears the old Handler's queue before it is replaced; once the field is reassigned, the
        // old ticks could no longer be removed.
        removeConnTimeMsg();
        long connectedTime = (long)SPUtils.get("connected_time", System.currentTimeMillis());
        mCTHandler = new Handler(msg -> {
            if (msg.what == Constants.CONN_TIME_WHAT) {
                mConnectTime += Constants.CONN_INTERVAL;
                tvConnectTime.setText(CommonsUtils.formatTime(mConnectTime));
                sendConnTimeMsg();
            }
            return false;
        });
        // A stored value of zero or less leaves the timer built but not ticking.
        if(connectedTime>0){
            mConnectTime = System.currentTimeMillis() - connectedTime;
            sendConnTimeMsg();
        }
    }

    private void initData() {
        // Applies any page number set before the view existed.
        setPageNum(mPageNum);
        // 初始化最近选择的服务器信息
        VpnModel selectVpnModel = SPUtils.getInitVpnModel();
        updateServerInfo(selectVpnModel);

        // 初始化连接状态
        boolean connected = LocalVpnService.IsRunning;
        // The starting state mirrors LocalVpnService's static running flag: connected (1) or white
        // (-1), never the spinner.
        updateConnectStatusUI(connected?1:-1);


        // Five columns, so the ten-tile maximum from handleRecommendUrlData fills two rows.
        rvRecommendUrl.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mRecommendUrlList = new ArrayList<>();
        mRecommendUrlAdapter = new RecommendUrlAdapter(mRecommendUrlList);
        rvRecommendUrl.setAdapter(mRecommendUrlAdapter);
        // The first call that does work, since the list and adapter exist only from here on.
        handleRecommendUrlData();
        mRecommendUrlAdapter.setOnItemClickListener((adapter, view, position) -> {
            RecommendUrlBean item = (RecommendUrlBean) adapter.getItem(position);
            if(item!=null){
                if("Add".equals(item.getTitle())){
                    CollectionBean collectionBean = new CollectionBean();
                    // The new entry's id and top time both come from the current time in
                    // milliseconds; its empty fields are filled in the edit popup.
                    collectionBean.setId(System.currentTimeMillis()+"");
                    collectionBean.setTitle("");
                    collectionBean.setUrl("");
                    collectionBean.setIconPath("");
                    collectionBean.setTopTime(System.currentTimeMillis());
                    showCollectionEditDialog(false,collectionBean);
                }else {
                    // Switches from the home panel to the page view before loading, so the address
                    // bar shows the URL right away rather than after the title arrives.
                    tvAddressBar.setVisibility(View.VISIBLE);
                    tvAddressBar.setText(item.getUrl());
                    llContent.setVisibility(View.GONE);
                    mDefaultTab.setUrl(item.getUrl());
                    loadWeb();
                }
            }
        });
        // The web view is created last and starts on about:blank, the home-page state that the
        // title callback and tab logic test for.
        initWeb("about:blank");
    }

    private void initDefaultTab() {
        // The home tab has the about:blank URL and home icon but no preview bitmap; tab actions
        // take a snapshot later.
        mDefaultTab = new TabsPreviewBean(CommonsUtils.getAppContext().getString(R.string.home), "about:blank",
                UIUtils.drawable2Bitmap(getContext(),R.drawable.icon_home), null);
    }


    private void initView(View view) {
        ivHome = view.findViewById(R.id.iv_home);
        ivMenu = view.findViewById(R.id.iv_menu);
        ivNewTab = view.findViewById(R.id.iv_new_tab);
        lavConnecting = view.findViewById(R.id.lav_connecting);
        // The connecting animation stays hidden and paused until updateConnectStatusUI shows the
        // spinner state.
        lavConnecting.setVisibility(View.GONE);
        lavConnecting.pauseAnimation();
        llServers = view.findViewById(R.id.ll_servers);

        // 顶部连接状态UI（已连接、未连接、连接中）
        ivCountry = view.findViewById(R.id.iv_country);
        ivForward = view.findViewById(R.id.iv_forward);
        tvCountry = view.findViewById(R.id.tv_country);
        tvConnectTime = view.findViewById(R.id.tv_connect_time);
        tvPageNum = view.findViewById(R.id.tv_page_num);

        // 底部栏（页数、原生广告）
        ivPageNum = view.findViewById(R.id.iv_page_num);
        tvNative = view.findViewById(R.id.cbtv_native);

        rlBot = view.findViewById(R.id.rl_bot);
        llContent = view.findViewById(R.id.ll_content);
        tvSearch = view.findViewById(R.id.tv_search);
        tvAddressBar = view.findViewById(R.id.tv_address_bar);
        rvRecommendUrl = view.findViewById(R.id.rv_recommend_url);

        clCoordinator = view.findViewById(R.id.cl_coordinator);
        // Started here because tvConnectTime, which the tick handler writes, was just found.
        initConnectTimeTimer();
    }

    private void initWeb(String url) {
        // Builds the error page that AgentWeb shows when the main frame fails, with the two help
        // lines colored by CommonsUtils.
        View errView = LayoutInflater.from(getContext()).inflate(R.layout.layout_browser_err, null);
        TextView browser_err_item_1 = errView.findViewById(R.id.tv_err_item1);
        TextView browser_err_item_2 = errView.findViewById(R.id.tv_err_item2);
        browser_err_item_1.setText(CommonsUtils.setS1Color(getContext(), CommonsUtils.getAppContext().getString(R.string.browser_err_item_1)));
        browser_err_item_2.setText(CommonsUtils.setS2Color(getContext(), CommonsUtils.getAppContext().getString(R.string.browser_err_item_2)));
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The scrolling behavior makes the web view lay out and scroll under the app bar in the
        // coordinator layout.
        layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());

        // Inserts the web view at index 1 of clCoordinator and wires in the custom settings
        // (including the downloader), both clients, the strict security type, the middleware
        // clients, and a rule that refuses to open other pages. The chained go(url) loads the
        // first page.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(clCoordinator, 1, layoutParams)
                .useDefaultIndicator(-1, 3)
                .setWebView(new NestedScrollAgentWebView(getContext()))
                .setAgentWebWebSettings(getSettings())
                .setWebViewClient(mWebViewClient)
                .setWebChromeClient(mWebChromeClient)
                .setPermissionInterceptor(new CustomPermissionInterceptor())
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setAgentWebUIController(new UIController(getActivity()))
                .setMainFrameErrorView(errView)
                .useMiddlewareWebChrome(new MiddlewareChromeClient())
                .useMiddlewareWebClient(new MiddlewareWebViewClient())
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .go(url);
        // Turns off the over-scroll glow and stretch effect on the web page.
        mAgentWeb.getWebCreator().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content compatibility mode lets some insecure subresources load inside HTTPS
            // pages; JavaScript is enabled in the same version check.
            mAgentWeb.getWebCreator().getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            mAgentWeb.getWebCreator().getWebView().getSettings().setJavaScriptEnabled(true);
        }
    }

    /**
     * 处理底部native广告
     * 优先取缓存，如果没有则执行加载
     */
    private void loadBottomNativeAd() {
        // Nothing is shown when the p11 placement is missing from the config.
        AdPositionModel adPositionModel = SquidApp.sPlacement.getP11();
        if(adPositionModel==null){
            return;
        }
        // If p11 allows caching, a cached ad is shown first; a cache miss, or a placement without
        // caching, starts a fresh load.
        if (AdsConfigUtils.isLoadAd(adPositionModel)) {
            if (adPositionModel.isCache()) {
                NativeAd nativeAd =  CacheNativeAds.getsInstance().fetchCache();
                if (nativeAd != null) {
                    showNativeAd(adPositionModel, nativeAd);
                } else {
                    loadNativeAd(adPositionModel);
                }
            } else {
                loadNativeAd(adPositionModel);
            }
        }
    }

    /**
     * 加载native广告
     */
    private void loadNativeAd(AdPositionModel adPositionModel) {
        // Load failures are ignored, so the bottom bar keeps whatever it showed before.
        AdMobs.NativeLoadCallback loadCallback = new AdMobs.NativeLoadCallback() {
            @Override
            public void loadFail(AdError adError) {
            }

            @Override
            public void loaded(NativeAd nativeAd) {
                // An ad that arrives while the fragment is hidden goes into the cache for later
                // display, and the missed display is reported.
                if (isVisible()) {
                    showNativeAd(adPositionModel, nativeAd);
                } else {
                    CacheNativeAds.getsInstance().addCache(nativeAd);
                    FireBaseUtils.getInstance().reportEvents("location_native_ad_not_display");
                }
            }

            @Override
            public void open() {
            }
        };
        AdMobUtils.loadNativeAds("p11", loadCallback);
    }


    /**
     * 加载P5广告
     */
    private void loadP5Ads() {
        // Starts the p5 native load and sets the polling Handler. Both the success and failure
        // callbacks set mLoadResult, so the poll ends once the request settles either way. A valid
        // cache counts as already loaded.
        mLoadingTime = 0;
        mLoadResult = false;
        AdPositionModel p5Model = SquidApp.sPlacement.getP5();
        if (AdsConfigUtils.isLoadAd(p5Model)) {
            // Each LOADING_WHAT message either finishes (result ready), waits one more
            // LOADING_LX_INTERVAL, or gives up once mLoadingTime passes the timeout. For example,
            // with a 200 ms interval and a 1000 ms timeout, messages seen at 0 through 1000 each
            // reschedule, six in all, and the seventh, at 1200, times out. The first message comes
            // from showConnectInteAd's sendMsg.
            mHandler = new Handler(msg -> {
                if (msg.what == Constants.LOADING_WHAT) {
                    if (mLoadResult) {
                        LogUtils.d("首页(native) 轮询完成");
                        showConnectInteAd(false);
                    } else {
                        if (mLoadingTime <= SquidApp.sConnectTimeout) {
                            mLoadingTime += Constants.LOADING_LX_INTERVAL;
                            LogUtils.d("首页(native) 轮询第" + (mLoadingTime / Constants.LOADING_LX_INTERVAL) + "次");
                            sendMsg();
                        } else {
                            LogUtils.d("首页(native) 轮询超时");
                            FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p5");
                            toResultPage();
                        }
                    }
                }
                return false;
            });

            // The pre-cache helper's isShow flag is true while p5 is enabled and false otherwise.
            PreCacheNativeAds.getInstance().isShow = true;
            if (p5Model.isCache() && CacheNativeAds.getsInstance().validCache()) {
                mLoadResult = true;
            } else {
                AdMobs.NativeLoadCallback loadCallback = new AdMobs.NativeLoadCallback() {
                    @Override
                    public void loadFail(AdError adError) {
                        mLoadResult = true;
                        if (adError != null) {
                            adError.getCode();
                            adError.getMessage();
                        }
                    }

                    @Override
                    public void loaded(NativeAd nativeAd) {
                        CacheNativeAds.getsInstance().addCache(nativeAd);
                        mLoadResult = true;
                    }

                    @Override
                    public void open() {
                    }
                };
                AdMobUtils.loadNativeAds("p5", loadCallback);
            }
        } else {
            // With p5 off, mLoadResult stays false; showConnectInteAd then polls only if an
            // earlier loader left a Handler, and otherwise goes straight to the result page.
            PreCacheNativeAds.getInstance().isShow = false;
            mLoadResult = false;
        }

    }

    private void loadWeb() {
        // The first load creates the web view with the tab's URL; later loads reuse it.
        if (mAgentWeb != null) {
            mAgentWeb.getUrlLoader().loadUrl(mDefaultTab.getUrl());
        } else {
            initWeb(mDefaultTab.getUrl());
        }
    }

    public static WebFragment newInstance(Bundle args) {
        WebFragment fragment = new WebFragment();
        // A null bundle leaves the fragment without arguments.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private void removeConnTimeMsg() {
        if (mCTHandler != null) {
            // A null token removes every pending tick from this Handler.
            mCTHandler.removeCallbacksAndMessages(null);
        }
    }

    private void sendConnTimeMsg() {
        if (mCTHandler != null) {
            // Each tick schedules the next, so the timer runs until removeConnTimeMsg clears it.
            mCTHandler.sendEmptyMessageDelayed(Constants.CONN_TIME_WHAT, Constants.CONN_INTERVAL);
        }
    }

    private void sendMsg() {
        if (mHandler != null) {
            // Schedules the next poll check; without a Handler, nothing polls.
            mHandler.sendEmptyMessageDelayed(Constants.LOADING_WHAT, Constants.LOADING_LX_INTERVAL);
        }
    }

    private void setListener() {
        // Returns to the home panel: rebuilds the tiles, hides the address bar while keeping its
        // space, and loads a fresh about:blank tab.
        ivHome.setOnClickListener(view -> {
            handleRecommendUrlData();
            tvAddressBar.setVisibility(View.INVISIBLE);
            llContent.setVisibility(View.VISIBLE);
            tvAddressBar.setText("about:blank");
            initDefaultTab();
            loadWeb();
        });

        ivPageNum.setOnClickListener(view -> {
            // Ignored while a connection is in progress.
            if(mConnectStatus==0){return;}
            TabsPreviewBean tabsPreviewBean;
            // On the home page, the snapshot is taken from the tile panel. Otherwise the web view
            // is paused and captured, and its title, URL and favicon go into the preview.
            if(("Home".equals(mDefaultTab.getTitle())||"about:blank".equals(mDefaultTab.getTitle()))&&"about:blank".equals(mDefaultTab.getUrl())){
                Bitmap bitmap = UIUtils.createBitmapFromViewCache(llContent);
                tabsPreviewBean = new TabsPreviewBean(
                        CommonsUtils.getAppContext().getString(R.string.home),
                        "about:blank",
                        UIUtils.drawable2Bitmap(getContext(),R.drawable.icon_home),
                        bitmap);
            }else {
                WebView webView = mAgentWeb.getWebCreator().getWebView();
                // The paused web view stays paused until reload() calls onResume on it.
                webView.onPause();
                Bitmap bitmap = UIUtils.loadBitmapFromViewBySystem(webView);
                tabsPreviewBean = new TabsPreviewBean(
                        webView.getTitle(),
                        webView.getUrl(),
                        webView.getFavicon(),
                        bitmap);
            }
            if(mBrowserActivity!=null) {
                mBrowserActivity.showTabsPreview(tabsPreviewBean);
            }
        });

        tvAddressBar.setOnClickListener(view -> {
            showSearchDialog();
        });
        tvSearch.setOnClickListener(view -> {
            showSearchDialog();
        });
        ivMenu.setOnClickListener(view -> {
            showMenuPopup();
        });
        llServers.setOnClickListener(view -> {
            showServersPopup();
        });
        ivNewTab.setOnClickListener(view -> {
            addTab();
        });
        // An empty listener still makes the animation clickable, so taps on it are consumed
        // instead of reaching the views beneath.
        lavConnecting.setOnClickListener(view -> {
        });
    }

    /**
     * Opens the popup for adding or editing a collection. An edit writes straight to the DAO; an
     * add first checks the URL for a duplicate and then inserts asynchronously. Either success
     * rebuilds the home tiles. Without a context, nothing opens.
     */
    private void showCollectionEditDialog(boolean isEdit,CollectionBean collectionBean) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        CollectionEditPopup collectionEditPopup = new CollectionEditPopup(context,isEdit,collectionBean);
        collectionEditPopup.setOnOperListener((isUpdate, editedBean) -> {
            if(isUpdate){
                try {
                    CollectionDao.getInstance().update(editedBean);
                    ToastUtils.show(R.string.update_success);
                    handleRecommendUrlData();
                } catch (Exception e) {
                    ToastUtils.show(R.string.update_failed);
                    e.printStackTrace();
                }
            }else {
                try {
                    CollectionBean existingBean = CollectionDao.getInstance().find(editedBean.getUrl());
                    // An empty URL never counts as a duplicate, so such an entry is still
                    // inserted.
                    if(existingBean!=null&&!TextUtils.isEmpty(editedBean.getUrl())&&editedBean.getUrl().equals(existingBean.getUrl())){
                        ToastUtils.show(R.string.already_exist);
                    }else {
                        // Success and failure come back through the insert callbacks, not through
                        // the try block, so only lookup errors reach the catch.
                        CollectionDao.getInstance().insert(editedBean, () -> {
                            ToastUtils.show(R.string.add_success);
                            handleRecommendUrlData();
                        }, throwable -> {
                            ToastUtils.show(R.string.add_failure);
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        new XPopup.Builder(context)
                .isDestroyOnDismiss(true)
                .moveUpToKeyboard(true)
                .hasShadowBg(false)
                .navigationBarColor(Color.WHITE)
                .asCustom(collectionEditPopup)
                .show();
    }

    /**
     * 连接状态显示插屏广告
     */
    private void showConnectInteAd(boolean isClick) {
        // Ends any retry sequence, so the next failed test builds a fresh server list.
        mCountryServers = null;
        // In the p2 path, a finished load shows the cached interstitial and goes to the result
        // page once it is dismissed; an empty cache goes there at once; an unfinished load starts
        // the poll. For example, handleConnectAction with p2 uncached sees mLoadResult false, so
        // it polls; once the load callback sets it, the next poll calls back here with isClick
        // false and shows the ad.
        if (mIsShowP2) {
            if (mLoadResult) {
                // Refills the p5 and p4 caches before the p2 ad takes the cached interstitial.
                PreCacheNativeAds.getInstance().cacheAd("p5");
                PreCacheInteAds.getInstance().cacheAd("p4");
                LogUtils.d("首页  启动连接时开始展示插屏广告");
                InterstitialAd interstitialAd = CacheInteAds.getsInstance().fetchCache();
                if (interstitialAd != null) {
                    AdMobUtils.showInteAds(getActivity(), "p2", isClick, interstitialAd, new AdMobs.InteShowCallback() {
                        @Override
                        public void dismiss() {
                            toResultPage();
                        }

                        @Override
                        public void shown() {
                            // Once the ad is displayed, another p2 load is queued for the next
                            // connect.
                            PreCacheInteAds.getInstance().cacheAd("p2");
                        }
                    });
                    return;
                } else {
                    LogUtils.d("首页 缓存广告失效或未获取到缓存广告");
                    toResultPage();
                }
            } else {
                LogUtils.d("首页 P2开启轮询");
                sendMsg();
            }

        } else {
            // In the p4/p5 path, polling only starts when a result is pending and a loader has set
            // a Handler; otherwise the result page opens now.
            if (!mLoadResult && mHandler != null) {
                if (sShowP4){
                    LogUtils.d("首页 P4开启轮询");
                }else {
                    LogUtils.d("首页 P5开启轮询");
                }
                sendMsg();
            } else {
                toResultPage();
            }
        }
    }

    private void showMenuPopup() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            // Anchors the menu at ivMenu, shifted up by its height so it covers the button.
            // Positions 0 to 5 map to new tab, collect, collections, refresh, clear cache and
            // quit.
            MenuPopup menuPopup = new MenuPopup(context,mDefaultTab);
            BasePopupView popupView = new XPopup.Builder(context)
                    .isCenterHorizontal(false).isDestroyOnDismiss(true)
                    .navigationBarColor(Color.WHITE)
                    .atView(ivMenu)
                    .offsetY(-ivMenu.getHeight())
                    .hasShadowBg(false)
                    .asCustom(menuPopup).show();
            menuPopup.setOnChildViewClickListener(position -> {
                switch (position) {
                    case 0:
                        addTab();
                        popupView.dismiss();
                        break;
                    case 1:
                        addCollection();
                        popupView.dismiss();
                        break;
                    case 2:
                        showCollection();
                        popupView.dismiss();
                        break;
                    case 3:
                        refresh();
                        popupView.dismiss();
                        break;
                    case 4:
                        // For clear cache and quit, the popup is dismissed before the action runs;
                        // for the others, after.
                        popupView.dismiss();
                        clearCache();
                        break;
                    case 5:
                        popupView.dismiss();
                        quit();
                        break;
                }
            });
        }catch (Exception e){

        }

    }

    private void showNativeAd(AdPositionModel adPositionModel, NativeAd nativeAd) {
        // No ad is shown while the view is missing.
        if(tvNative==null){return;}
        try {
            // Whether the ad can be clicked is chosen by the probability in the placement's
            // config.
            tvNative.setEnabledClick(AdsConfigUtils.getProbability(adPositionModel.getEnabledNativeClick()));
            tvNative.setVisibility(View.VISIBLE);
            tvNative.setStyles(AdsConfigUtils.getAdStyles(getContext()));
            tvNative.setNativeAd(nativeAd);
            // 广告展示后预加载下一条缓存
            PreCacheNativeAds.getInstance().cacheAd("p11");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showSearchDialog() {
        // The dialog opens with the current URL. A submitted URL hides the home panel and loads
        // into this tab; the title callback later updates the address bar.
        FullScreenDialog fullScreenDialog = new FullScreenDialog(getActivity(), mDefaultTab.getUrl());
        fullScreenDialog.setOnOperationListener(url -> {
            llContent.setVisibility(View.GONE);
            mDefaultTab.setUrl(url);
            loadWeb();
        });
        fullScreenDialog.show();
    }

    private void showServersPopup() {
        // Flips the arrow while the list is open; the launcher callback flips it back.
        ObjectAnimator animator = ObjectAnimator.ofFloat( ivForward, "rotationX", 0F, 180F);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(600);
        animator.setRepeatCount(0);
        animator.start();

        Intent intent = new Intent(getActivity(), ServerListActivity.class);
        // The chosen server comes back in the launcher callback under "selectVpn".
        intentActivityResultLauncher.launch(intent);
    }

    private void startVPNService(VpnModel vpnModel) {
        // Sets the flag before the delayed start, so it is true even if the start later fails.
        mIsConnect = true;
        // The start runs 101 ms later on a Handler bound to the calling thread. It sets the static
        // model and prefix the service reads, then starts the service only while an activity is
        // attached.
        new Handler().postDelayed(() -> {
            try {
                // 启动VPN服务
                LocalVpnService.RunningVpnModel = vpnModel;
                LocalVpnService.StrPrefixSS = AppInfo.get0x06Prefix(CommonsUtils.getAppContext());
                if(getActivity()!=null) {
                    getActivity().startService(new Intent(getContext(), LocalVpnService.class));
                }
            }catch (Exception e){
                LogUtils.d("首页  start_vpn_service_exception");
                FireBaseUtils.getInstance().reportEvents("start_vpn_service_exception");
                // A failed start is reported and returns the top bar to the white state.
                updateConnectStatusUI(-1);
            }

        }, 101);
    }

    private void stopVPNService() {
        // Only resets the two static fields; this method sends nothing to the service itself.
        LocalVpnService.IsRunning = false;
        LocalVpnService.RunningVpnModel = null;
    }

    /**
     * Opens a result page for the current server, tagged "from"="pb", with the success flag and
     * the request code that onActivityResult uses to route its return. The fragment's context is
     * used while it or the activity exists; otherwise the BrowserActivity kept from onAttach is
     * used. Failures are only printed.
     */
    private void toAct(Class cls, boolean isConnectSuccess, int requestPBReportCode) {
        try {
            Context context = null;
            if (getContext() == null && getActivity() == null) {
                if (getContext() == null && getActivity() == null) {
                    context = mBrowserActivity!=null?mBrowserActivity:null;
                } else {
                    context = getContext();
                }
            } else {
                context = getContext();
            }

            if(context != null) {
                startActivityForResult(new Intent(context, cls)
                        .putExtra("from", "pb")
                        .putExtra("vpnModel", mDefaultVpnModel)
                        .putExtra("connectStatus", isConnectSuccess), requestPBReportCode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void toConnectFailedAct() {
        // The failure page opens first; the VPN state, top bar and timer are then reset behind it.
        toAct(ConnectFailedActivity.class, false, Constants.CONNECT_FAILED_REQUEST_CODE);
        stopVPNService();
        updateConnectStatusUI(-1);
        FireBaseUtils.getInstance().reportConnectEvents("connect_fail", mDefaultVpnModel.getCountryCode());
        removeConnTimeMsg();
    }

    private void toConnectSuccessAct() {
        // Saves the connect moment that initConnectTimeTimer counts from when the report page
        // returns.
        SPUtils.save("connected_time",System.currentTimeMillis());
        toAct(ConnectReportActivity.class, true, Constants.CONNECT_REPORT_REQUEST_CODE);
        FireBaseUtils.getInstance().reportConnectEvents("connect_success", mDefaultVpnModel.getCountryCode());
        updateConnectStatusUI(1);
        // The timer stops while the report page shows and restarts from onActivityResult under
        // CONNECT_REPORT_REQUEST_CODE.
        removeConnTimeMsg();
    }

    private void toResultPage() {
        // mDetectResult is set true by a positive node test and false by detectFailure, so this
        // picks the page that matches the last test.
        if (mDetectResult) {
            toConnectSuccessAct();
        } else {
            toConnectFailedAct();
        }
    }

    /**
     * 更新连接状态UI
     * @param connectStatus -1白色 0灰色转圈 1绿色
     */
    private void updateConnectStatusUI(int connectStatus) {
        mConnectStatus = connectStatus; // -1:白色(失败或断开)  0:灰色转圈(正在连接) 1绿色(已连接)
        // The connected state turns the text and border green and shows the timer; the white state
        // hides both.
        if(connectStatus==1){
            tvCountry.setTextColor(ContextCompat.getColor(CommonsUtils.getAppContext(), R.color.color_primary_variant));
            llServers.setBackgroundResource(R.drawable.selector_bg_lgreen_r25_s_green);
            ivForward.setImageResource(R.drawable.icon_top_gree);
            lavConnecting.setVisibility(View.GONE);
            tvConnectTime.setVisibility(View.VISIBLE);
            lavConnecting.pauseAnimation();
            llServers.setEnabled(true);
        }else if(connectStatus==-1){
            tvCountry.setTextColor(ContextCompat.getColor(CommonsUtils.getAppContext(), R.color.dark_gray));
            llServers.setBackgroundResource(R.drawable.selector_bg_fff_r25_s_gray);
            ivForward.setImageResource(R.drawable.icon_top_gray);
            lavConnecting.setVisibility(View.GONE);
            tvConnectTime.setVisibility(View.GONE);
            lavConnecting.pauseAnimation();
            llServers.setEnabled(true);
        }else {
            tvCountry.setTextColor(ContextCompat.getColor(CommonsUtils.getAppContext(), R.color.dark_gray));
            llServers.setBackgroundResource(R.color.white);
            ivForward.setImageResource(R.drawable.icon_top_gray);
            lavConnecting.setVisibility(View.VISIBLE);
            tvConnectTime.setVisibility(View.GONE);
            lavConnecting.playAnimation();
            llServers.setEnabled(false);
        }
    }

    /**
     * Toggles the current page in the collection list. The home page is ignored silently. A page
     * still loading, or any blank one, gets a hint toast. A URL already saved is removed; a new
     * one is saved with its favicon and a popup confirms it.
     */
    public void addCollection() {
        if(("Home".equals(mDefaultTab.getTitle())||"about:blank".equals(mDefaultTab.getTitle()))&&"about:blank".equals(mDefaultTab.getUrl())){
            return;
        }
        // Reached only on pages that passed the home check above, so this catches a blank title or
        // URL on a non-home tab, or a page still loading.
        if(isLoading||"about:blank".equals(mDefaultTab.getTitle())||"about:blank".equals(mDefaultTab.getUrl())){
            ToastUtils.show(R.string.collection_failure_tips);
            return;
        }
        // Fails only when both URL and title are empty; if either one has text, the save goes
        // ahead.
        if(TextUtils.isEmpty(mDefaultTab.getUrl())&&TextUtils.isEmpty(mDefaultTab.getTitle())){
            ToastUtils.show(R.string.collection_failure);
        }else {
            try {
                CollectionBean collectionBean = CollectionDao.getInstance().find(mDefaultTab.getUrl());
                if(collectionBean!=null&&!TextUtils.isEmpty(mDefaultTab.getUrl())&&mDefaultTab.getUrl().equals(collectionBean.getUrl())){
                    CollectionDao.getInstance().delete(collectionBean.getId());
                    ToastUtils.show(R.string.cancel_collection);
                    handleRecommendUrlData();
                }else {
                    CollectionBean newBean = new CollectionBean();
                    newBean.setId(System.currentTimeMillis()+"");
                    newBean.setTitle(mDefaultTab.getTitle());
                    newBean.setUrl(mDefaultTab.getUrl());
                    // The favicon is saved under the new entry's id, and the returned path becomes
                    // its tile icon.
                    newBean.setIconPath(UIUtils.saveUrlIcon(newBean.getId(),mAgentWeb.getWebCreator().getWebView().getFavicon()));
                    newBean.setTopTime(System.currentTimeMillis());
                    CollectionDao.getInstance().insert(newBean, () -> {
                        if(getContext()!=null){
                            CollectSuccessPopup collectSuccessPopup = new CollectSuccessPopup(getContext(),newBean);
                            collectSuccessPopup.setOnClickItemListener((view,clickedBean) -> {
                                showCollectionEditDialog(true,clickedBean);
                            });
                            // The confirmation sits 60 dp above the top of the bottom bar; tapping
                            // it opens the edit popup in edit mode for the saved entry.
                            new XPopup.Builder(getContext())
                                    .isDestroyOnDismiss(true)
                                    .isCenterHorizontal(true)
                                    .offsetY(rlBot.getTop()-CommonsUtils.dip2px(60))
                                    .hasShadowBg(false)
                                    .borderRadius(50)
                                    .navigationBarColor(Color.WHITE)
                                    .asCustom(collectSuccessPopup)
                                    .show();
                            handleRecommendUrlData();
                        }
                    }, throwable -> {
                        ToastUtils.show(R.string.collection_failure);
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void addTab() {
        // Same snapshot logic as the page-count click, but the preview is handed to
        // BrowserActivity as a new tab rather than shown in the tab list.
        if(mConnectStatus==0){return;}
        TabsPreviewBean tabsPreviewBean;
        if(("Home".equals(mDefaultTab.getTitle())||"about:blank".equals(mDefaultTab.getTitle()))&&"about:blank".equals(mDefaultTab.getUrl())){
            Bitmap bitmap = UIUtils.createBitmapFromViewCache(llContent);
            tabsPreviewBean = new TabsPreviewBean(
                    CommonsUtils.getAppContext().getString(R.string.home),
                    "about:blank",
                    UIUtils.drawable2Bitmap(getContext(),R.drawable.icon_home),
                    bitmap);
        }else {
            WebView webView = mAgentWeb.getWebCreator().getWebView();
            // Pauses the web view before the capture; reload() later resumes it.
            webView.onPause();
            Bitmap bitmap = UIUtils.loadBitmapFromViewBySystem(webView);
            tabsPreviewBean = new TabsPreviewBean(
                    webView.getTitle(),
                    webView.getUrl(),
                    webView.getFavicon(),
                    bitmap);
        }
        if(mBrowserActivity!=null) {
            mBrowserActivity.addTab(tabsPreviewBean);
        }
    }

    public boolean canForward() {
        try {
            // True while a page is loading or when there is forward history, which matches
            // goForward stopping a load rather than moving forward. Before the web view exists the
            // access throws, and the result is false.
            return !(!isLoading && !mAgentWeb.getWebCreator().getWebView().canGoForward());
        }catch (Exception e){
            return false;
        }
    }

    public boolean canGoBack() {
        try {
            // False before the web view exists, because the thrown exception is caught.
            return mAgentWeb.getWebCreator().getWebView().canGoBack();
        }catch (Exception e){
            return false;
        }
    }

    public void clearCache() {
        // Clears the disk cache before showing the dialog, so the cache is already empty when the
        // dialog appears.
        AgentWebConfig.clearDiskCache(getContext());
        ClearCacheDialog clearCacheDialog = new ClearCacheDialog(getContext(),2.1f);
        // The dialog stays open on outside taps and must be closed from inside.
        clearCacheDialog.setCanceledOnTouchOutside(false);
        clearCacheDialog.show();
    }

    public void clearTheCache() {
        // Clears the disk cache without any UI.
        AgentWebConfig.clearDiskCache(getContext());
    }

    protected WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Clears the cache only after the history entry has been recorded, then clears the
            // flag so this happens once.
            if (mNeedClearHistory) {
                mAgentWeb.clearWebCache();
                mNeedClearHistory = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.d("pbtest  onPageFinished url => " + url + "  OriginalUrl => " + view.getOriginalUrl() + "\ntitle => " + view.getTitle() + "    favicon => " + (view.getFavicon() != null));
            // The final URL, title and favicon replace what onReceivedTitle set, and they feed the
            // menu, collections and tab previews.
            isLoading = false;
            mDefaultTab.setUrl(url);
            mDefaultTab.setTitle(view.getTitle());
            mDefaultTab.setIcon(view.getFavicon());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Loading blocks adding a collection and makes goForward stop the page.
            isLoading = true;
            LogUtils.d("pbtest onPageStarted url => " + url + "  OriginalUrl => " + view.getOriginalUrl() + "\ntitle => " + view.getTitle() + "    favicon => " + (view.getFavicon() != null));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isLoading = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This overload exists from API 23 on, matching the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isLoading = false;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // The platform reports HTTP errors for any resource, so a failing subresource also
            // clears the loading flag.
            isLoading = false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only logs the URL; the base client decides whether to override the load.
            LogUtils.d("shouldOverrideUrlLoading url => " + request.getUrl() + "\ntitle => " + request.toString());
            return super.shouldOverrideUrlLoading(view, request);
        }
    };

    protected WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Keeps the tab state and the home/page panels in step with navigation, including
            // going back. An about:blank URL shows the tile panel and hides the address bar; any
            // other URL hides the tiles and shows the address.
            super.onReceivedTitle(view, title);
            LogUtils.d("pbtest    onReceivedTitle url => " + view.getUrl() + "\ntitle => " + title);
            mDefaultTab.setUrl(view.getUrl());
            mDefaultTab.setTitle(view.getTitle());
            mDefaultTab.setIcon(view.getFavicon());
            if("about:blank".equals(view.getUrl())){
                // Visibility is only changed when it differs, which avoids needless layout passes.
                if (llContent.getVisibility()!= View.VISIBLE) {
                    llContent.setVisibility(View.VISIBLE);
                }
                if (tvAddressBar.getVisibility()==View.VISIBLE) {
                    tvAddressBar.setVisibility(View.INVISIBLE);
                }
            }else {
                if(llContent.getVisibility()!=View.GONE){
                    llContent.setVisibility(View.GONE);
                }
                tvAddressBar.setText(view.getUrl());
                if(tvAddressBar.getVisibility()!=View.VISIBLE) {
                    tvAddressBar.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    public IAgentWebSettings getSettings() {
        // Returns AgentWeb settings that swap in a downloader; the AgentWeb instance bound here
        // provides the permission interceptor for it.
        return new AbsAgentWebSettings() {
            private AgentWeb mAgentWeb;

            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {
                // This local field shadows the fragment's mAgentWeb and is filled when the
                // settings are bound, before setDownloader uses it.
                this.mAgentWeb = agentWeb;
            }

            /**
             * 自定义下载器，用于监听下载进度和结果
             */
            @Override
            public WebListenerManager setDownloader(WebView webView, DownloadListener downloadListener) {
                return super.setDownloader(webView,
                        new DefaultDownloadImpl(WebFragment.this.getActivity(), webView, mAgentWeb.getPermissionInterceptor()) {
                            @Override
                            protected ResourceRequest createResourceRequest(String url) {
                                // Each download shows quick progress and the indicator, opens the
                                // file on completion without an MD5 check, retries up to 5 times,
                                // and has a block limit of 100 * 1000 = 100000.
                                return DownloadImpl.getInstance(WebFragment.this.getContext())
                                        .url(url)
                                        .quickProgress()
                                        .addHeader("", "")
                                        .setEnableIndicator(true)
                                        .autoOpenIgnoreMD5()
                                        .setRetry(5)
                                        .setBlockMaxTime(100 * 1000);
                            }

                            @Override
                            protected void taskEnqueue(ResourceRequest request) {
                                // Progress and start are only logged; only a successful result
                                // writes a record.
                                request.enqueue(new DownloadListenerAdapter() {
                                    @DownloadingListener.MainThread
                                    @Override
                                    public void onProgress(String url, long downloaded, long length, long usedTime) {
                                        super.onProgress(url, downloaded, length, usedTime);
                                        LogUtils.d("下载中 ->" + downloaded + "/" + length + " => 用时：" + usedTime);
                                    }

                                    @Override
                                    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
                                        LogUtils.d("下载完成！");
                                        // On success, a download record is stored with a
                                        // millisecond id, the source URL, the file's last path
                                        // segment as name, its path, and progress 100. A failed
                                        // download stores nothing, and a database error is only
                                        // printed.
                                        if (throwable == null) {
                                            DownloadBean downloadBean = new DownloadBean();
                                            downloadBean.realmSet$id(String.valueOf(System.currentTimeMillis()));
                                            downloadBean.realmSet$url(url);
                                            downloadBean.realmSet$fileName(path.getLastPathSegment());
                                            downloadBean.realmSet$filePath(path.getPath());
                                            downloadBean.realmSet$progress(100);
                                            try {
                                                DownloadDao.getInstance().insert(downloadBean);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The base adapter's return value is kept, so the
                                        // library's own completion handling still runs.
                                        return super.onResult(throwable, path, url, extra);
                                    }

                                    @Override
                                    public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
                                        super.onStart(url, userAgent, contentDisposition, mimetype, contentLength, extra);
                                        LogUtils.d("开始下载...");
                                    }
                                });
                            }
                        });
            }
        };
    }

    public void goForward() {
        // While a page loads, the forward control stops it instead; otherwise it moves forward
        // only when history allows.
        if (isLoading)
            mAgentWeb.getUrlLoader().stopLoading();
        else {
            if (mAgentWeb.getWebCreator().getWebView().canGoForward()) {
                mAgentWeb.getWebCreator().getWebView().goForward();
            }
        }
    }

    public void handleConnectAction() {
        // Starts the ad loads, then immediately shows or polls. With nothing pending,
        // showConnectInteAd goes straight to the result page chosen by mDetectResult.
        loadConnectInteAds();
        showConnectInteAd(true);
    }

    /**
     * 加载广告位P2（连接时显示）
     */
    public void loadConnectInteAds() {
        // If p2 is enabled, sets the polling Handler and pre-caches p5 and p4. A valid
        // interstitial cache counts as loaded; otherwise p2 loads, and both callbacks mark the
        // result ready. If p2 is off, control moves on to loadP4Ads.
        mLoadingTime = 0;
        mLoadResult = false;
        AdPositionModel p2Model = SquidApp.sPlacement.getP2();
        // The polling Handler below follows the same interval and timeout rules as the one in
        // loadP5Ads.
        if (AdsConfigUtils.isLoadAd(p2Model)) {
            mHandler = new Handler(msg -> {
                if (msg.what == Constants.LOADING_WHAT) {
                    if (mLoadResult) {
                        LogUtils.d("首页(inte) 轮询完成");
                        showConnectInteAd(false);
                    } else {
                        if (mLoadingTime <= SquidApp.sConnectTimeout) {
                            mLoadingTime += Constants.LOADING_LX_INTERVAL;
                            LogUtils.d("首页(inte) 轮询第" + (mLoadingTime / Constants.LOADING_LX_INTERVAL) + "次");
                            sendMsg();
                        } else {
                            LogUtils.d("首页(inte) 轮询超时");
                            FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p2");
                            toResultPage();
                        }
                    }
                }
                return false;
            });
            // Sends showConnectInteAd down its p2 branch.
            mIsShowP2 = true;
            PreCacheNativeAds.getInstance().cacheAd("p5");
            PreCacheInteAds.getInstance().cacheAd("p4");
            sLoadP4Result = true;
            // The interstitial cache is shared, so a valid entry counts here whichever placement
            // stored it.
            if (p2Model.isCache() && CacheInteAds.getsInstance().validCache()) {
                mLoadResult = true;
            } else {
                LogUtils.d("首页  启动连接时插屏广告位开始加载");
                AdMobUtils.loadInteAds("p2", new AdMobs.InteLoadCallback() {
                    @Override
                    public void loadFail(AdError adError) {
                        mLoadResult = true;
                        LogUtils.d("首页  启动连接时插屏广告位加载失败");
                    }

                    @Override
                    public void loaded(InterstitialAd interstitialAd) {
                        CacheInteAds.getsInstance().addCache(interstitialAd);
                        mLoadResult = true;
                        LogUtils.d("首页  启动连接时插屏广告位加载成功");
                    }
                });
            }
        } else {
            mIsShowP2 = false;
            mLoadResult = false;
            loadP4Ads(); // 加载p4
        }
    }

    /**
     * 加载P4
     */
    public void loadP4Ads(){
        // If p4 is enabled, sets the polling Handler. A valid cache marks p4 ready and continues
        // to loadP5Ads; an empty cache loads p4 and skips p5. If p4 is off, p4 is marked done and
        // control continues to loadP5Ads.
        mLoadingTime = 0;
        mLoadResult = false;
        AdPositionModel p4Model = SquidApp.sPlacement.getP4();
        if (AdsConfigUtils.isLoadAd(p4Model)) {
            mHandler = new Handler(msg -> {
                if (msg.what == Constants.LOADING_WHAT) {
                    if (mLoadResult) {
                        LogUtils.d("首页(P4) 轮询完成");
                        showConnectInteAd(false);
                    } else {
                        if (mLoadingTime <= SquidApp.sConnectTimeout) {
                            mLoadingTime += Constants.LOADING_LX_INTERVAL;
                            LogUtils.d("首页(P4) 轮询第" + (mLoadingTime / Constants.LOADING_LX_INTERVAL) + "次");
                            sendMsg();
                        } else {
                            LogUtils.d("首页(P4) 轮询超时");
                            FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p4");
                            toResultPage();
                        }
                    }
                }
                return false;
            });
            // The static flags hold the p4 state outside this fragment: shown or not, and whether
            // its load has settled.
            sShowP4 = true;
            sLoadP4Result = false;
            if (p4Model.isCache() && CacheInteAds.getsInstance().validCache()) {
                sLoadP4Result = true;
                mLoadResult = true;
                // loadP5Ads resets mLoadResult and may replace mHandler, so the poll that follows
                // runs on whatever state p5 leaves.
                loadP5Ads();
            } else {
                PreCacheNativeAds.getInstance().cacheAd("p5");
                FireBaseUtils.getInstance().reportEvents("pg_report_p4_load");
                AdMobUtils.loadInteAds("p4", new AdMobs.InteLoadCallback() {
                    @Override
                    public void loadFail(AdError adError) {
                        FireBaseUtils.getInstance().reportEvents("pg_report_p4_load_fail");
                        sLoadP4Result = true;
                        mLoadResult = true;
                    }

                    @Override
                    public void loaded(InterstitialAd interstitialAd) {
                        FireBaseUtils.getInstance().reportEvents("pg_report_p4_cache");
                        CacheInteAds.getsInstance().addCache(interstitialAd);
                        sLoadP4Result = true;
                        mLoadResult = true;
                    }
                });
            }
        } else {
            sShowP4 = false;
            // Set before loadP5Ads, which resets it to false at its start.
            mLoadResult = true;
            sLoadP4Result = true;
            loadP5Ads();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A granted VPN permission starts the service for the current server; a denial returns to
        // the white state.
        if (requestCode == Constants.START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startVPNService(mDefaultVpnModel);
            }else {
                updateConnectStatusUI(-1);
            }
        } else if (requestCode == Constants.CONNECT_REPORT_REQUEST_CODE) {
            initConnectTimeTimer();
            refresh();
        } else if(resultCode == Activity.RESULT_OK&&data!=null) {
            if (requestCode == Constants.COLLECTION_REQUEST_CODE) {
                String url = data.getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    tvAddressBar.setVisibility(View.VISIBLE);
                    llContent.setVisibility(View.GONE);
                    tvAddressBar.setText(url);
                    mDefaultTab.setUrl(url);
                    loadWeb();
                }
            }else if(requestCode == Constants.CONNECT_FAILED_REQUEST_CODE){
                // The failure page can ask for the server list to be opened at once.
                if(data.getBooleanExtra("showServers", false)){
                    showServersPopup();
                }
            }
        }
        // The tiles are rebuilt after any return from collections, cancel included, so they match
        // the saved list.
        if (requestCode == Constants.COLLECTION_REQUEST_CODE) {
            handleRecommendUrlData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for tab, preview and exit calls; a host of another type makes this cast throw.
        mBrowserActivity = (BrowserActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before onCreateView, because initData's tile clicks and the web clients write to
        // it.
        initDefaultTab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        // Finds views, sets listeners and builds data and the web view before the view is
        // returned.
        init(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The connect timer and ad polling stop with the view.
        removeConnTimeMsg();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Ends the web view's lifecycle after the handlers are cleared.
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the tab shows again on the home page, the bottom ad, the tiles and the timer are
        // refreshed; a visible web page is left as it is.
        if (!hidden && mAgentWeb != null) {
            WebView webView = mAgentWeb.getWebCreator().getWebView();
            if(("Home".equals(webView.getTitle())||"about:blank".equals(webView.getTitle())) && "about:blank".equals(webView.getUrl())){
                LogUtils.d("show  -->  CountryCode:"+ (mDefaultVpnModel != null ? mDefaultVpnModel.getCountryCode() : null) + "  = "+webView.getTitle());
                loadBottomNativeAd();
                handleRecommendUrlData();
                initConnectTimeTimer();
            }
        }else {
            LogUtils.d("hidden  -->  CountryCode:"+ (mDefaultVpnModel != null ? mDefaultVpnModel.getCountryCode() : null) + "  = "+mAgentWeb.getWebCreator().getWebView().getTitle());
        }
    }

    public void onKeyBack() {
        // Goes back only when the web view has history; otherwise the key does nothing here.
        if (mAgentWeb.getWebCreator().getWebView().canGoBack()) {
            mAgentWeb.back();
        }
    }

    @Override
    public void onResume() {
        // Resumes the web view before the fragment's own resume runs.
        mAgentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tries to show a bottom native ad each time the fragment starts.
        loadBottomNativeAd();
    }

    public void quit() {
        if(mBrowserActivity!=null) {
            // The whole browser is closed through the host activity.
            mBrowserActivity.exitBrowser();
        }
    }

    public void refresh() {
        if(mAgentWeb!=null) {
            // Reloads the current URL; does nothing before the web view exists.
            mAgentWeb.getUrlLoader().reload();
        }
    }

    public void reload() {
        if(mAgentWeb!=null) {
            // Resumes a web view that addTab or the page-count click paused for a snapshot; the
            // page itself is not reloaded.
            mAgentWeb.getWebCreator().getWebView().onResume();
        }
    }

    public void setPageNum(int pageNum) {
        // Before the view exists, the value is only stored; initData applies it later.
        if(tvPageNum != null) {
            tvPageNum.setText(String.valueOf(pageNum));
        }
        mPageNum = pageNum;
    }

    public void showCollection() {
        // The selected URL and the tile refresh are handled in onActivityResult under
        // COLLECTION_REQUEST_CODE.
        startActivityForResult(new Intent(getContext(), CollectionActivity.class), Constants.COLLECTION_REQUEST_CODE);
    }

    public void updateServerInfo(VpnModel vpnModel) {
        // Assigned before the null check, so a null model clears the current server and leaves the
        // top bar unchanged.
        mDefaultVpnModel = vpnModel;
        if(mDefaultVpnModel==null){
            return;
        }
        // Type 1 shows the free label, type 2 the fast label, and any other type the country flag
        // and name; every branch sets the gray arrow.
        if(mDefaultVpnModel.getVpnType()==1){
            ivCountry.setImageResource(R.drawable.locations_icon_free_default);
            ivForward.setImageResource(R.drawable.icon_top_gray);
            tvCountry.setText(CommonsUtils.getAppContext().getString(R.string.free));
        }else if(mDefaultVpnModel.getVpnType()==2){
            ivCountry.setImageResource(R.drawable.locations_icon_fast_default);
            ivForward.setImageResource(R.drawable.icon_top_gray);
            tvCountry.setText(CommonsUtils.getAppContext().getString(R.string.fast));
        }else {
            ivCountry.setImageResource(ServerLogoUpdater.getServerLogoRid(mDefaultVpnModel.getCountryCode()));
            ivForward.setImageResource(R.drawable.icon_top_gray);
            tvCountry.setText(mDefaultVpnModel.getCountryName());
        }
    }
}
