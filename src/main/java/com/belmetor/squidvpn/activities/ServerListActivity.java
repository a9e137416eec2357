/*
 * Lists VPN locations built from the stored per-country server JSON, or from DetectUtils when
 * nothing parses, and returns the tapped entry to the caller. initData turns each country's server
 * array into one row that carries the server count. It copies speed and count onto the saved free
 * and fast models when their country matches, and places the free, fast and US rows ahead of the
 * sorted rest. Tapping a row goes through the p9 interstitial, and its callback stores the choice
 * and finishes with RESULT_OK. Leaving by the toolbar or the back key goes through the p15
 * interstitial first.
 */
package com.belmetor.squidvpn.activities;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.adapters.ServerListAdapter;
import com.belmetor.squidvpn.ads.TodoListener;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.DetectUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerListActivity extends BaseActivity {

    private int mFrom = 0;
    private MaterialToolbar mt;
    private RecyclerView rvServerList;
    private List<VpnModel> mData;
    private ServerListAdapter mServerListAdapter;
    private CountDownTimer mCountDownTimer;


    @Override
    protected int setLayoutId() {
        return R.layout.activity_server_list;
    }

    @Override
    protected void initView() {
        mt = findViewById(R.id.mt);
        mt.addView(getToolbarTitle(R.string.location, false, R.color.dark_gray));
        rvServerList = findViewById(R.id.rv_server_list);
        mServerListAdapter = new ServerListAdapter(this);
        rvServerList.setLayoutManager(new LinearLayoutManager(this));
        rvServerList.setAdapter(mServerListAdapter);
    }

    @Override
    protected void initData() {
        mData = new ArrayList<>();
        // The stored text is parsed on every open; when it yields no object, DetectUtils.start
        // supplies the object directly.
        JSONObject reponse = JSON.parseObject((String) SPUtils.get("country_servers", ""));
        if (reponse == null) {
            reponse = DetectUtils.getInstance().start();
        }
        VpnModel freeServer = SPUtils.getDefaultVpnModel();
        VpnModel fastServer = SPUtils.getFastVpnModel();
        VpnModel us = null;
        // Each entry maps one country to a JSON array of servers; only the first server becomes a
        // row, and its count is the array length. Example: a "DE" array of 3 servers gives one DE
        // row with count 3, and if the saved free model is DE it also gets that row's speed and
        // count 3.
        for (Map.Entry<String, Object> entry : reponse.entrySet()) {
            List<VpnModel> data = new ArrayList<>(JSON.parseArray(entry.getValue().toString(), VpnModel.class));
            if (data.size() > 0) {
                VpnModel vpnModel = data.get(0);
                if (freeServer != null && vpnModel.getCountryCode().equals(freeServer.getCountryCode())) {
                    freeServer.setSpeed(vpnModel.getSpeed());
                    freeServer.setCount(data.size());
                }
                if (fastServer != null && vpnModel.getCountryCode().equals(fastServer.getCountryCode())) {
                    fastServer.setSpeed(vpnModel.getSpeed());
                    fastServer.setCount(data.size());
                }
                vpnModel.setCount(data.size());
                // The US row is held back so it can be inserted after free and fast instead of
                // being sorted with the others.
                if (!vpnModel.getCountryCode().equals("US")) {
                    mData.add(vpnModel);
                } else {
                    us = vpnModel;
                }
            }
        }
        // Final order is free, fast, US, then the sorted countries; a missing row leaves no gap.
        CommonsUtils.collectionSort(mData);
        // top counts the rows already inserted at the head. Example: with free, fast and US all
        // present, free goes to 0, fast to 1 and US to 2; with no fast model, US lands at 1.
        int top = 0;
        if (freeServer != null) {
            mData.add(top++, freeServer);
        }
        if (fastServer != null) {
            mData.add(top++, fastServer);
        }
        if (us != null) {
            mData.add(top, us);
        }
        mServerListAdapter.setNewInstance(mData);
    }

    @Override
    protected void setListener() {
        mt.setNavigationOnClickListener(view -> {
            showInteAd("p15", new TodoListener() {
                @Override
                public void Do() {
                    finish();
                }
            });
        });
        rvServerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // This is the second half of the scroll-then-align step. When a long scroll has
                // set mShouldScroll, the idle state runs smoothMoveToPosition again, and it now
                // finds the target on screen.
                if (mShouldScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mShouldScroll = false;
                    smoothMoveToPosition(rvServerList, mToPosition);
                }
            }
        });
        mServerListAdapter.setOnItemClickListener((adapter, view, position) -> {
            VpnModel model = (VpnModel) adapter.getItem(position);
            handleSelectedItem(model);
        });
    }

    private void handleSelectedItem(VpnModel vpnModel) {
        if (vpnModel == null) {
            return;
        }
        showInteAd("p9", new TodoListener() {
            @Override
            public void Do() {
                // vpnType 1 and 2 mark the free and fast rows, which are saved by their localized
                // label; any other type is saved by its country code.
                if (vpnModel.getVpnType() == 1) {
                    SPUtils.saveFreeServer(getString(R.string.free));
                } else if (vpnModel.getVpnType() == 2) {
                    SPUtils.saveFreeServer(getString(R.string.fast));
                } else {
                    SPUtils.saveFreeServer(vpnModel.getCountryCode());
                }
                Intent intent = new Intent();
                // The caller reads the chosen model from the "selectVpn" extra of the result.
                intent.putExtra("selectVpn", vpnModel);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void smoothMoveToPosition(RecyclerView mRecyclerView, final int position) {
        // 第一个可见位置
        int firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0));
        // 最后一个可见位置
        int lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1));
        if (position < firstItem) {
            // 如果跳转位置firstItem 之前(滑出屏幕的情况)，就smoothScrollToPosition,滑动到跳转位置,
            mRecyclerView.smoothScrollToPosition(position);
        } else if (position <= lastItem) {
            // 跳转位置在firstItem 之后，lastItem 之间（显示在当前屏幕），smoothScrollBy来滑动到指定位置
            int movePosition = position - firstItem;
            // firstItem and lastItem are layout positions of the first and last attached child
            // views, and the bound check guards the child index. Example: firstItem 10 and target
            // 13 give child index 3, and scrolling by that child's top moves it to the top of the
            // list.
            if (movePosition >= 0 && movePosition < mRecyclerView.getChildCount()) {
                int top = mRecyclerView.getChildAt(movePosition).getTop();
                mRecyclerView.smoothScrollBy(0, top);
            }
        } else {
            // 如果要跳转的位置在lastItem 之后，则先调用smoothScrollToPosition将要跳转的位置滚动到可见位置
            // 再通过onScrollStateChanged控制再次调用当前moveToPosition方法，执行上一个判断中的方法
            mRecyclerView.smoothScrollToPosition(position);
            mToPosition = position;
            mShouldScroll = true;
        }
    }

    /**
     * Target position kept between a long scroll and the alignment pass that runs once scrolling
     * goes idle.
     */
    private int mToPosition;
    /**
     * Set only when the target was below the visible range; the scroll listener clears it before
     * it re-aligns.
     */
    private boolean mShouldScroll;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not passed to super, so leaving only happens through the p15
        // interstitial callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showInteAd("p15", new TodoListener() {
                @Override
                public void Do() {
                    finish();
                }
            });
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
