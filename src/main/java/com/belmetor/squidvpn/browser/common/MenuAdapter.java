/*
 * Binds each MenuBean to an icon and a title, both given as resource ids rather than strings or
 * drawables.
 */
package com.belmetor.squidvpn.browser.common;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belmetor.squidvpn.R;

import java.util.List;

public class MenuAdapter extends BaseQuickAdapter<MenuBean, BaseViewHolder>
{
    public MenuAdapter(List<MenuBean> data)
    {
        super(R.layout.item_menu_adapter, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MenuBean item)
    {
        // setText is given a string resource id here, not a literal, so getTitleResId must return
        // a valid string id.
        helper.setImageResource(R.id.iv_icon, item.getIconResId())
                .setText(R.id.tv_title, item.getTitleResId());
    }
}
