/*
 * Bottom sheet that lists VPN locations. onCreate builds one row per country from the stored
 * server JSON, places the saved default and fast entries on top, and binds each row's title, ping,
 * unlock icon and selected icon. A tap goes through handleSelectedItem, which either calls finish
 * at once or, for a locked row while reward offers are on, shows a p9 interstitial. That ad comes
 * from the cache or from a fresh load behind a LoadingDialog with a timeout. mFreeServer holds
 * unlock times and is both read and pruned by isFree. finish dismisses the popup and then hands
 * the chosen model to mOnClickItemListener.
 */
package com.belmetor.squidvpn.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.activities.MainActivity;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.PreCacheP9InteAds;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPlacementModel;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.DetectUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.Installation;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.belmetor.squidvpn.utils.ServerLogoUpdater;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;
import com.lxj.xpopup.widget.VerticalRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServersPopup extends BottomPopupView {
    private Context mContext;

    private Activity mActivity;

    /**
     * Unlock record loaded in onCreate, keyed by the free string, the fast string or a country
     * code; isFree reads it and drops keys that have expired.
     */
    private JSONObject mFreeServer = null;

    VerticalRecyclerView rvVertical;

    private List<VpnModel> mData;

    /**
     * Ad-load timeout started by showLoading; closeLoading cancels it and sets it back to null.
     */
    private CountDownTimer mTimer = null;

    private LoadingDialog mLoading = null;

    /**
     * Set to false before each interstitial show and to true in its shown callback, so that
     * dismiss can tell a displayed ad from one that never appeared.
     */
    private boolean mInteResult = false;


    public OnClickItemListener mOnClickItemListener = null;

    public ServersPopup(Context context) {
        super(context);
    }

    public ServersPopup(Context context, Activity activity) {
        super(context);
        mContext = context;
        this.mActivity = activity;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        rvVertical = findViewById(R.id.rv_vertical);
        mFreeServer = SPUtils.getFreeServer();
        mData = new ArrayList<>();
        // The stored text maps each country key to a JSON array of that country's servers; when it
        // parses to null, DetectUtils supplies the map instead.
        String country_response = (String) SPUtils.get("country_servers", "");

        JSONObject servers = JSON.parseObject(country_response);
        if (servers == null) {
            servers = DetectUtils.getInstance().start();
        }

        VpnModel defaultModel = SPUtils.getDefaultVpnModel();
        VpnModel fastModel = SPUtils.getFastVpnModel();
        VpnModel selectModel = SPUtils.getSelectVpnModel();

        Set<Map.Entry<String, Object>> entries = servers.entrySet();
        // Only the first server of each country becomes a row, with its count set to the array
        // size; for example, a three-server array gives one row showing 3. The saved default and
        // fast models take their speed and count from the country whose code they share.
        for (Map.Entry<String, Object> me : entries) {
            List<VpnModel> vpnModels = new ArrayList<>(JSON.parseArray(me.getValue().toString(), VpnModel.class));
            if (vpnModels.size() > 0) {
                VpnModel vpnModel = vpnModels.get(0);
                if (defaultModel != null && vpnModel.getCountryCode().equals(defaultModel.getCountryCode())) {
                    defaultModel.setSpeed(vpnModel.getSpeed());
                    defaultModel.setCount(vpnModels.size());
                }
                if (fastModel != null && vpnModel.getCountryCode().equals(fastModel.getCountryCode())) {
                    fastModel.setSpeed(vpnModel.getSpeed());
                    fastModel.setCount(vpnModels.size());
                }

                vpnModel.setCount(vpnModels.size());
                mData.add(vpnModel);
            }
        }

        // Sort before inserting the special rows so they stay on top: default at 0, then fast.
        CommonsUtils.collectionSort(mData);

        if (defaultModel != null) {
            mData.add(0, defaultModel);
        }

        if (fastModel != null) {
            mData.add(defaultModel != null ? 1 : 0, fastModel);
        }


        // getVpnType picks the row style: 1 is the free row, 2 is the fast row, and any other
        // value is a country row showing its name, flag and server count.
        BaseQuickAdapter adapter = new BaseQuickAdapter<VpnModel, BaseViewHolder>(R.layout.item_svevers_pop_adapter, mData) {
            @Override
            protected void convert(BaseViewHolder holder, VpnModel item) {
                if (item.getVpnType() > 0) {
                    if (item.getVpnType() == 1) {
                        holder
                                .setText(R.id.tv_title, mContext.getString(R.string.free))
                                .setText(R.id.tv_desc, mContext.getString(R.string.free_subtitle))
                                .setImageResource(R.id.iv_flag, R.drawable.locations_icon_free_default);

                    } else if (item.getVpnType() == 2) {
                        holder
                                .setText(R.id.tv_title, mContext.getString(R.string.fast))
                                .setText(R.id.tv_desc, mContext.getString(R.string.fast_subtitle))
                                .setImageResource(R.id.iv_flag, R.drawable.locations_icon_fast_default);
                    }

                } else {
                    holder
                            .setText(R.id.tv_title, item.getCountryName())
                            .setText(R.id.tv_desc, item.getCount() + CommonsUtils.getRandom() + mContext.getString(R.string._servers))
                            .setImageResource(R.id.iv_flag, ServerLogoUpdater.getServerLogoRid(item.getCountryCode()));
                }

                ImageView ivSpeed = holder.getView(R.id.iv_speed);
                ImageView ivSelected = holder.getView(R.id.iv_selected);

                // Speeds of -3 or less hide the ping. Otherwise half the raw value is shown: 400
                // becomes 200ms with icon 3, while 200 becomes 100ms with icon 4 because it is
                // under 299.
                if (item.getSpeed() > -3) {
                    ivSpeed.setVisibility(VISIBLE);
                    holder.setText(R.id.tv_speed,item.getSpeed() / 2 + "ms");
                    if (item.getSpeed() < 299) {
                        ivSpeed.setImageResource(R.drawable.icon_servers_item_speed_4);
                    } else {
                        ivSpeed.setImageResource(R.drawable.icon_servers_item_speed_3);
                    }
                } else {
                    holder.setText(R.id.tv_speed,"");
                    holder.getView(R.id.iv_speed).setVisibility(GONE);
                }

                // While rewarded unlocks are offered, the check icon appears only on unlocked
                // rows. Free also counts as unlocked within sRetainHours of install. With no
                // offer, every row shows it.
                if (showUnlockIcon()) {
                    if (item.getVpnType() == 1) {
                        if (isFree(mContext.getString(R.string.free)) || Installation.getInstallGapHour() < SquidApp.sRetainHours) {
                            ivSelected.setVisibility(VISIBLE);
                        } else {
                            ivSelected.setVisibility(INVISIBLE);
                        }

                    } else if (item.getVpnType() == 2) {
                        if (isFree(mContext.getString(R.string.fast))) {
                            ivSelected.setVisibility(VISIBLE);
                        } else {
                            ivSelected.setVisibility(INVISIBLE);
                        }

                    } else {
                        if (isFree(item.getCountryCode())) {
                            ivSelected.setVisibility(VISIBLE);
                        } else {
                            ivSelected.setVisibility(INVISIBLE);
                        }
                    }
                } else {
                    ivSelected.setVisibility(VISIBLE);
                }

                // With a saved selection, a row is marked only when both its type and its country
                // code match that selection; with no saved selection, the free row is marked.
                if (selectModel != null) {
                    if (selectModel.getVpnType() == item.getVpnType() && item.getCountryCode().equals(selectModel.getCountryCode())) {
                        ivSelected.setImageResource(R.drawable.icon_servers_item_selected);
                    } else {
                        ivSelected.setImageResource(R.drawable.pop_servers_item_unselected_icon);
                    }
                } else {
                    if (item.getVpnType() == 1) {
                        ivSelected.setImageResource(R.drawable.icon_servers_item_selected);
                    } else {
                        ivSelected.setImageResource(R.drawable.pop_servers_item_unselected_icon);
                    }
                }

            }
        };

        adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> {
            VpnModel vpnModel = (VpnModel) baseQuickAdapter.getItem(i);
            handleSelectedItem(vpnModel);
        });
        rvVertical.setAdapter(adapter);

    }

    /**
     * Null models are ignored. Rows still under a valid unlock go straight to finish, and the rest
     * try the reward ad.
     */
    private void handleSelectedItem(VpnModel vpnModel) {
        if (vpnModel==null){
            return;
        }


        if (showAd(vpnModel)){
            LogUtils.d("server popup showInteAd");

            showInteAd(vpnModel);
        }else {
            LogUtils.d("server popup dontShowAd");

            finish(vpnModel);
        }

    }

    /**
     * Returns false when the row's key is still unlocked according to isFree. The free row is also
     * open while the install age in hours is under sRetainHours. Types other than 0, 1 and 2
     * always return true.
     */
    private boolean showAd(VpnModel vpnModel)
    {
        boolean showAd = true;
        if (vpnModel.getVpnType() == 1){
            if (isFree(mContext.getString(R.string.free))) {
                showAd = false;
            }else {
                if (Installation.getInstallGapHour() < SquidApp.sRetainHours)
                {
                    showAd = false;
                }
            }

        } else if (vpnModel.getVpnType() == 2) {
            if (isFree(mContext.getString(R.string.fast))) {
                showAd = false;
            }

        } else if (vpnModel.getVpnType() == 0) {
            if (isFree(vpnModel.getCountryCode())) {
                showAd = false;
            }
        }

        return showAd;

    }


    private int getFrom(){
        if (mActivity instanceof MainActivity) {
            LogUtils.d("MainActivity");
            return 1;
        }else {
            LogUtils.d("Other");
            return 0;
        }
    }

    /**
     * Takes the ad path only while showUnlockIcon holds. With no p9 config, or when
     * AdsConfigUtils.isLoadAd rejects it, the server is passed on without an ad. With caching on,
     * a cached ad is shown at once, and a cache miss falls back to loadInteAd.
     */
    private void showInteAd(VpnModel vpnModel) {
        if (showUnlockIcon() ) {
            FireBaseUtils.getInstance().reportEvents("reward_ad_click");
            AdPositionModel apm = SquidApp.sPlacement.getP9();
            if (apm != null) {
                if (AdsConfigUtils.isLoadAd(apm)) {
                    if (apm.isCache()) {
                        InterstitialAd cachedAd = CacheInteAds.getsInstance().fetchCache();
                        if (cachedAd!=null) {
                            LogUtils.d("server popup 插屏获取缓存成功去展示");
                            showInteAd(cachedAd,vpnModel, true);
                        }else {
                            LogUtils.d("server popup 插屏获取缓存失败去请求");
                            loadInteAd(vpnModel);
                        }
                    }else {
                        LogUtils.d("server popup 插屏不使用缓存，去实时请求展示");
                        loadInteAd(vpnModel);
                    }
                }else {
                    finish(vpnModel);
                    LogUtils.d("server popup 插屏不展示");
                }
            } else {
                LogUtils.d("server popup 插屏P9广告位为NULL");
                finish(vpnModel);                
            }

        } else {
            LogUtils.d("server popup showUnlockIcon = false");
            finish(vpnModel);
        }

    }

    /**
     * The unlock is saved and finish is called only if shown fired before dismiss. A dismiss
     * without a show reports a cancel and leaves the popup open so the user can choose again. Each
     * show also asks PreCacheP9InteAds to cache the next p9 ad.
     */
    private void showInteAd(InterstitialAd ad,VpnModel vpnModel,boolean isCache) {
        mInteResult =false;

        AdMobUtils.showInteAds(mActivity, "p9", isCache, ad, new AdMobs.InteShowCallback() {
            @Override
            public void dismiss() {
                if (mInteResult) {


                    if (vpnModel.getVpnType() == 1) {
                        SPUtils.saveFreeServer(mContext.getString(R.string.free));
                    } else if (vpnModel.getVpnType() == 2) {
                        SPUtils.saveFreeServer(mContext.getString(R.string.fast));
                    } else {
                        SPUtils.saveFreeServer(vpnModel.getCountryCode());
                    }
                    FireBaseUtils.getInstance().reportEvents("reward_complete");
                    finish(vpnModel);
                }else {
                    FireBaseUtils.getInstance().reportEvents("reward_cancel");
                }

            }

            @Override
            public void shown() {
                mInteResult =true;

                PreCacheP9InteAds.getInstance().cacheAd("p9");
            }
        });

    }
    /**
     * Covers the load with the loading dialog and its timeout. If the timeout has already finished
     * the popup, a late ad goes into CacheInteAds instead of being shown. A failed load passes the
     * server on without an ad.
     */
    private void loadInteAd(VpnModel vpnModel) {
        showLoading(vpnModel,"p9");
        AdMobUtils.loadInteAds("p9", new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd interstitialAd) {
                LogUtils.d("server popup 插屏获取缓存失败去请求  loaded");
                closeLoading();

                if (isDismiss()) {
                    CacheInteAds.getsInstance().addCache(interstitialAd);
                } else {
                    showInteAd(interstitialAd,vpnModel, false);
                }
            }

            @Override
            public void loadFail(AdError adError) {
                LogUtils.d("server popup 插屏获取缓存失败去请求  loadFail");

                closeLoading();

                finish(vpnModel);
            }
        });
    }


    /**
     * Reward unlocks are offered only when the placement config and its p9 slot both exist, p9's
     * probability is above zero, and neither the show limit nor the click limit has been reached.
     */
    private boolean showUnlockIcon() {        
        AdPlacementModel apm = SquidApp.sPlacement;
        if (apm == null) {
            return false;
        }

        AdPositionModel p9 = apm.getP9();
        return !AdsConfigUtils.isAdShowLimit() && !AdsConfigUtils.isAdClickLimit() && p9 != null && p9.getProbability() > 0;
    }
    /**
     * A key is free while its stored time plus sRewardFreeTime hours is later than now; with 2
     * hours, a time t stays free until t + 7,200,000 ms. A missing key reads as 0 and is not free.
     * Any key found not free is removed and the whole record is saved again, so this check also
     * writes to storage.
     */
    private boolean isFree(String server) {
        if (mFreeServer == null) {
            return false;
        }

        boolean isFree = false;
        long freeTime = mFreeServer.getLongValue(server);
        // sRewardFreeTime is in hours; 3.6E06 converts it to milliseconds
        if (freeTime > 0 && freeTime + SquidApp.sRewardFreeTime * 3.6E06 > System.currentTimeMillis()) {
            isFree = true;
        }
        if (!isFree) {
            mFreeServer.remove(server);
            SPUtils.saveFreeServer(mFreeServer);
        }

        return isFree;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_servers;
    }

    @Override
    protected int getMaxHeight() {
        // Caps the sheet at 80% of the screen height, for example 1600 px on a 2000 px screen.
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .8f);
    }

    @Override
    protected void onDismiss() {
        // The listener's dismiss hook runs on every dismissal, whether or not a server was picked.
        super.onDismiss();
        if (mOnClickItemListener != null) {
            mOnClickItemListener.dismiss();
        }
    }

    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
        this.mOnClickItemListener = onClickItemListener;
    }

    public interface OnClickItemListener {
        void onClick(VpnModel vpnModel);

        void dismiss();
    }

    /**
     * Errors from dismissing the dialog are swallowed so that the timer is still cancelled.
     * Cancelling it stops onFinish from calling finish after the ad has already loaded or failed.
     */
    private void closeLoading() {
        try {
            if (mLoading != null) {
                mLoading.dismiss();
            }
        } catch (Exception e) {

        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * One LoadingDialog is created lazily and reused. When the timer runs out after
     * sAdRequestTimeout ms, the timeout is reported for the placement, the dialog closes, and the
     * server is passed on without an ad.
     */
    private void showLoading(VpnModel vpnModel,String placement) {
        if (mLoading == null) mLoading = new LoadingDialog(mContext);
        mLoading.show();

        mTimer = new CountDownTimer(SquidApp.sAdRequestTimeout, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                FireBaseUtils.getInstance().reportAdRequestTimeoutEvents(placement);

                closeLoading();
                finish(vpnModel);
            }
        }.start();
    }

    /**
     * dismissWith runs the callback after the popup closes, so onClick receives the model only at
     * that point.
     */
    private void finish(VpnModel vpnModel) {
        dismissWith(() -> {
            if (mOnClickItemListener != null) mOnClickItemListener.onClick(vpnModel);
        });
    }
}
