/*
 * Shows a location on a map with its city, country and coordinates, plus a bottom native ad. When
 * a VpnModel extra is passed and the VPN service is running, that server's coordinates are used.
 * Otherwise the saved "location" preference is reverse-geocoded on a worker thread and the result
 * is posted back to the UI thread. Any failure fills the fields with "--" and shows a failure
 * popup. MapView lifecycle calls are forwarded from each activity callback. Leaving by toolbar or
 * back key goes through the p3 interstitial before finish.
 */
package com.belmetor.squidvpn.activities;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheNativeAds;
import com.belmetor.squidvpn.ads.TodoListener;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.model.LocationModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.belmetor.squidvpn.widgets.FailedTipsPopup;
import com.google.android.ads.nativetemplates.CustomBigTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lxj.xpopup.XPopup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends BaseActivity {

    private MapView mvMap;

    private CustomBigTemplateView tvNative;

    /**
     * Set only inside the getMapAsync callback, so it stays null until the map is ready.
     */
    private GoogleMap mGoogleMap;

    private TextView tvServerCity;
    private TextView tvServerCountry;
    private TextView tvLat;
    private TextView tvLng;

    @Override
    protected void initView() {

        Toolbar toolbar = findViewById(R.id.mt);
        setSupportActionBar(toolbar);

        mvMap = findViewById(R.id.mv_map);
        tvNative = findViewById(R.id.tv_native);
        tvServerCity = findViewById(R.id.tv_server_city);
        tvServerCountry = findViewById(R.id.tv_server_country);
        tvLat = findViewById(R.id.tv_lat);
        tvLng = findViewById(R.id.tv_lng);

        toolbar.setNavigationOnClickListener(v -> {
            showInteAd("p3", new TodoListener() {
                @Override
                public void Do() {
                    finish();
                }
            });
        });

    }

    // 物理返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showInteAd("p3", new TodoListener() {
                @Override
                public void Do() {
                    finish();
                }
            });
            // Returning false without calling super keeps default back handling from closing the
            // screen before the ad flow calls finish.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initData() {
        VpnModel vpnModel = (VpnModel) getIntent().getSerializableExtra("vpnModel");
        // Server coordinates are used only while the VPN service is running; a stale extra with no
        // connection falls back to the saved location.
        if (vpnModel != null && LocalVpnService.IsRunning) {
            try {
                setMapMaker(vpnModel.getLatitude(), vpnModel.getLongitude(), vpnModel.getCity(), vpnModel.getCountryName());
            } catch (Exception e) {
                defaultView();
            }
        } else {
            try {
                String location = (String) SPUtils.get("location", "");
                // A missing or malformed preference value either parses to null or throws, and
                // both lead to defaultView.
                LocationModel locationModel = JSON.parseObject(location, LocationModel.class);
                if (locationModel != null) {
                    //启动一条子线程
                    new Thread(() -> {
                        // Geocoder lookups block, so they run on this worker thread and only UI
                        // updates go back through runOnUiThread.
                        Geocoder geocoder = new Geocoder(LocationActivity.this, Locale.getDefault());
                        List<Address> resultList;
                        try {
                            // At most one result is requested. An empty or missing result is only
                            // logged, and the fields keep their layout text.
                            resultList = geocoder.getFromLocation(locationModel.getLatitude(), locationModel.getLongitude(), 1);
                            if (resultList != null && resultList.size() > 0) {
                                Address address = resultList.get(0);
                                // The activity may close while the lookup runs, so the result is
                                // dropped if it is finishing.
                                if (!isFinishing()) {
                                    runOnUiThread(() -> setMapMaker(address.getLatitude(), address.getLongitude(),
                                            address.getLocality(), address.getCountryName()));
                                } else {
                                    LogUtils.d("isFinishing = true");
                                }
                            } else {
                                LogUtils.d("addresses.size() < 1 >");
                            }
                        } catch (IOException e) {
                            // defaultView touches views and shows a popup, so it is posted to the
                            // UI thread from here.
                            runOnUiThread(this::defaultView);
                            e.printStackTrace();
                        }
                    }).start();
                } else {
                    LogUtils.d("locationModel = null");
                    defaultView();
                }
            } catch (Exception ee) {
                LogUtils.d("EE = " + ee.toString());
                defaultView();
            }
        }
    }

    /**
     * The map is set up asynchronously, but the text fields are filled at once. For example, a lat
     * of 48.85661 is shown through formatDouble, while the marker uses the value rounded by
     * format2Double.
     */
    private void setMapMaker(double lat, double lng, String city, String countryName) {
        if (!isFinishing()) {
            mvMap.getMapAsync(googleMap -> {
                // Checked again because the map may become ready after the activity starts
                // finishing.
                if (!isFinishing()) {
                    mGoogleMap = googleMap;
                    LatLng latLng = new LatLng(CommonsUtils.format2Double(lat), CommonsUtils.format2Double(lng));
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.nav_icon_location_default));
                    Marker marker = mGoogleMap.addMarker(markerOptions);
                    if (marker != null) {
                        marker.setTitle(city);
                    }
                    mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
                    // Zoom gestures stay on, but the maximum zoom is capped at level 10.
                    mGoogleMap.setMaxZoomPreference(10);
                    mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
                }
            });
        }

        tvServerCity.setText(city);
        tvServerCountry.setText(countryName);
        tvLat.setText(CommonsUtils.formatDouble(lat));
        tvLng.setText(CommonsUtils.formatDouble(lng));
    }

    /**
     * Each field is set to "--" and a failure popup is shown 220 dp below centre; nothing happens
     * while the activity is finishing.
     */
    private void defaultView() {
        if (!isFinishing()) {
            tvServerCity.setText("--");
            tvServerCountry.setText("--");
            tvLat.setText("--");
            tvLng.setText("--");
            // 失败提示框
            new XPopup.Builder(this)
                    .isDestroyOnDismiss(true)
                    .isCenterHorizontal(true)
                    .offsetY(CommonsUtils.dip2px(220f))
                    .hasShadowBg(false)
                    .borderRadius(50f)
                    .navigationBarColor(Color.WHITE)
                    .asCustom(new FailedTipsPopup(this))
                    .show();
        }
    }

    /**
     * Called from onStart, so each return to this screen tries the p6 position again. It takes a
     * cached ad when the position is in cache mode and one is available, and otherwise loads a new
     * one.
     */
    private void loadBottomNativeAd() {
        AdPositionModel ap = SquidApp.sPlacement.getP6();
        if (ap == null) {
            return;
        }
        if (AdsConfigUtils.isLoadAd(ap)) {
            if (ap.isCache()) {
                NativeAd cacheNativeAd = CacheNativeAds.getsInstance().fetchCache();
                if (cacheNativeAd != null) {
                    showNativeAd(ap, cacheNativeAd);
                } else {
                    loadNativeAd(ap);
                }
            } else {
                loadNativeAd(ap);
            }
        }
    }

    private void loadNativeAd(AdPositionModel ap) {
        AdMobUtils.loadNativeAds("p6", new AdMobs.NativeLoadCallback() {

            @Override
            public void loaded(NativeAd nativeAd) {
                // An ad that arrives after the screen is closing is put back in the native cache
                // and reported as not displayed.
                if (!isFinishing()) {
                    showNativeAd(ap, nativeAd);
                } else {
                    CacheNativeAds.getsInstance().addCache(nativeAd);
                    FireBaseUtils.getInstance().reportEvents("location_native_ad_not_display");
                }
            }

            // On failure the ad view is left as it was and the screen carries on without an ad.
            @Override
            public void loadFail(AdError loadAdError) {
            }

            @Override
            public void open() {

            }
        });
    }

    private void showNativeAd(AdPositionModel ap, NativeAd nativeAd) {
        // Guards the case where the ad view was never found, so a loaded ad is not shown.
        if (tvNative == null) {
            return;
        }
        tvNative.setEnabledClick(AdsConfigUtils.getProbability(ap.getEnabledNativeClick()));
        tvNative.setStyles(AdsConfigUtils.getAdStyles(getBaseContext()));
        tvNative.setVisibility(View.VISIBLE);
        tvNative.setNativeAd(nativeAd);
        // After showing, another p6 ad is preloaded for the next visit.
        PreCacheNativeAds.getInstance().cacheAd("p6"); //缓存广告，为下一次展示准备
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mvMap is used right after super.onCreate, so initView must have assigned it by then.
        mvMap.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mvMap.onStart();
        // The ad load runs after the map has been started on each onStart.
        loadBottomNativeAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mvMap.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mvMap.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mvMap.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is destroyed after the activity's own teardown in super.onDestroy.
        mvMap.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mvMap.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mvMap.onLowMemory();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_location;
    }
}
