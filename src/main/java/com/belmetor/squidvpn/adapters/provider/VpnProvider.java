/*
 * Renders a city-level server node, view type 2, inside a node-tree adapter. It marks the row
 * whose IP equals the static sVpnModel, but only when that model has type 0, meaning a specific
 * country server. Taps on a row are passed on as child-item clicks to the owning adapter's
 * listener.
 */
package com.belmetor.squidvpn.adapters.provider;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.model.VpnModel;

import org.jetbrains.annotations.NotNull;

public class VpnProvider extends BaseNodeProvider {

    /**
     * Static, so every instance shares it. It is read on each bind to decide the highlight.
     */
    public static VpnModel sVpnModel;

    @Override
    public void convert(@NotNull BaseViewHolder helper, @NotNull BaseNode data) {
        VpnModel vpnModel = (VpnModel) data;
        TextView tvTitle = (TextView) helper.getView(R.id.tv_title);
        // Colour and size are set on every bind, so a reused holder never keeps another row's
        // styling.
        tvTitle.setTextColor(Color.parseColor("#333333"));
        tvTitle.setText(vpnModel.getCity());
        tvTitle.setTextSize(14);
        // Any other selection, such as free, fast or none, leaves every city row unhighlighted.
        if (sVpnModel != null && sVpnModel.getVpnType() == 0) {
            if (vpnModel.getIp().equals(sVpnModel.getIp())) {
                helper.setImageResource(R.id.iv_forward, R.drawable.locations_btn_select_selected);
            } else {
                helper.setImageResource(R.id.iv_forward, R.drawable.locations_btn_select_default);
            }
        } else {
            helper.setImageResource(R.id.iv_forward, R.drawable.locations_btn_select_default);
        }

    }

    @Override
    public int getItemViewType() {
        // Id the node adapter uses to send nodes to this provider.
        return 2;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_server_list;
    }

    @Override
    public void onClick(@NotNull BaseViewHolder helper, @NotNull View view, BaseNode data, int position) {
        // Does nothing when no adapter or child-click listener is attached. Otherwise it forwards
        // the clicked view and its position.
        if (getAdapter() != null && getAdapter().getOnItemChildClickListener() != null) {
            getAdapter().getOnItemChildClickListener().onItemChildClick(getAdapter(), view, position);
        }
    }
}
