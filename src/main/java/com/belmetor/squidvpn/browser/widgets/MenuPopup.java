/*
 * Attached menu popup for the browser with three top buttons and a three-row list, each reporting
 * one ITEM_ constant to OnChildViewClickListener. On creation it looks up the current tab's url in
 * CollectionDao to choose the collected or uncollected icon for the collect button. None of the
 * click handlers dismiss the popup themselves.
 */
package com.belmetor.squidvpn.browser.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.browser.common.CollectionBean;
import com.belmetor.squidvpn.browser.common.MenuAdapter;
import com.belmetor.squidvpn.browser.common.MenuBean;
import com.belmetor.squidvpn.browser.common.TabsPreviewBean;
import com.belmetor.squidvpn.browser.database.CollectionDao;
import com.lxj.xpopup.core.AttachPopupView;

import java.util.Arrays;
import java.util.List;

/**
 * 菜单弹窗
 */
public class MenuPopup extends AttachPopupView {

    /**
     * Codes passed to OnChildViewClickListener.onClick. They are not list positions: the bottom
     * list maps rows 0, 1 and 2 to codes 2, 4 and 5.
     */
    public final static int ITEM_NEW_TAB = 0;
    public final static int ITEM_ADD_COLLECTION = 1;
    public final static int ITEM_COLLECTION_BOOK = 2;
    public final static int ITEM_REFRESH = 3;
    public final static int ITEM_CLEAR_CACHE = 4;
    public final static int ITEM_QUIT = 5;

    /**
     * The tab the menu was opened for. It may be null, in which case the collect icon shows as not
     * collected.
     */
    private TabsPreviewBean mTabsPreviewBean;

    private RecyclerView rvMenu;
    private ImageView ivNewTab;
    private ImageView ivCollect;
    private ImageView ivRefresh;
    private OnChildViewClickListener mOnChildViewClickListener;

    public MenuPopup(Context context, TabsPreviewBean bean) {
        super(context);
        mTabsPreviewBean = bean;
    }

    /**
     * Runs only after onCreate has looked up ivCollect; the null check covers a layout without
     * that view.
     */
    private void setCollectIcon(boolean isCollect) {
        if (ivCollect != null) {
            ivCollect.setImageResource(isCollect ? R.drawable.icon_menu_top_collected : R.drawable.icon_menu_top_collection);
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_menu;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        //初始化
        ivCollect = findViewById(R.id.iv_collect);
        ivNewTab = findViewById(R.id.iv_new_tab);
        ivRefresh = findViewById(R.id.iv_refresh);
        rvMenu = findViewById(R.id.rv_menu);

        //设置收藏按钮
        try {
            if (mTabsPreviewBean != null) {
                // The icon shows as collected only when a record is found and the url is
                // non-empty. Any exception from the lookup falls back to the uncollected icon.
                CollectionBean collectionBean = CollectionDao.getInstance().find(mTabsPreviewBean.getUrl());
                setCollectIcon(collectionBean != null && !TextUtils.isEmpty(mTabsPreviewBean.getUrl()));
            } else {
                setCollectIcon(false);
            }
        } catch (Exception e) {
            setCollectIcon(false);
        }

        // Reports ITEM_ADD_COLLECTION whether or not the page is already collected; the receiver
        // decides what that means.
        ivCollect.setOnClickListener(v -> {
            if (mOnChildViewClickListener != null) {
                mOnChildViewClickListener.onClick(ITEM_ADD_COLLECTION);
            }
        });


        //打开新标签页
        ivNewTab.setOnClickListener(v -> {
            if (mOnChildViewClickListener != null) {
                mOnChildViewClickListener.onClick(ITEM_NEW_TAB);
            }
        });

        //刷新
        ivRefresh.setOnClickListener(v -> {
            if (mOnChildViewClickListener != null) {
                mOnChildViewClickListener.onClick(ITEM_REFRESH);
            }
        });

        //底部菜单列表
        List<MenuBean> stringList = Arrays.asList(
                new MenuBean(R.drawable.icon_menu_bot_bookmarks, R.string.bookmarks),
                new MenuBean(R.drawable.icon_menu_bot_clear, R.string.clear_cache),
                new MenuBean(R.drawable.icon_menu_bot_quit, R.string.quit));
        // The row order of stringList defines the positions handled in the switch below, so adding
        // or reordering rows means updating both.
        MenuAdapter menuAdapter = new MenuAdapter(stringList);
        rvMenu.setLayoutManager(new LinearLayoutManager(getContext()));
        rvMenu.setAdapter(menuAdapter);
        menuAdapter.setOnItemClickListener((adapter, view, position) -> {
            // For example, tapping the second row (position 1) reports ITEM_CLEAR_CACHE, which is
            // 4.
            switch (position) {
                //我的收藏
                case 0:
                    if (mOnChildViewClickListener != null) {
                        mOnChildViewClickListener.onClick(ITEM_COLLECTION_BOOK);
                    }
                    break;
                //清理缓存
                case 1:
                    if (mOnChildViewClickListener != null) {
                        mOnChildViewClickListener.onClick(ITEM_CLEAR_CACHE);
                    }
                    break;
                //退出
                case 2:
                    if (mOnChildViewClickListener != null) {
                        mOnChildViewClickListener.onClick(ITEM_QUIT);
                    }
                    break;
            }
        });
    }

    public void setOnChildViewClickListener(OnChildViewClickListener onChildViewClickListener) {
        mOnChildViewClickListener = onChildViewClickListener;
    }

    public interface OnChildViewClickListener {
        void onClick(int type);
    }

}
