/*
 * Binds each VpnModel row of the server list to item_svevers_pop_adapter, choosing title, subtitle
 * and flag by VPN type, then a latency label and icon, then a selected or unselected marker. The
 * selection it compares against is read from SPUtils once, in the constructor, and is not reloaded
 * later, so later selections show only in a new adapter.
 */
package com.belmetor.squidvpn.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.belmetor.squidvpn.utils.ServerLogoUpdater;

public class ServerListAdapter extends BaseQuickAdapter<VpnModel, BaseViewHolder> {
    private Context mContext;
    /**
     * Saved selection, or null when none is stored; it decides which row gets the selected marker.
     */
    private VpnModel selectVpnModel;

    public ServerListAdapter(Context context) {
        super(R.layout.item_svevers_pop_adapter);
        mContext = context;
        selectVpnModel = SPUtils.getSelectVpnModel();
    }

    @Override
    protected void convert(BaseViewHolder holder, VpnModel item) {

        // A positive type marks a built-in entry (1 free, 2 fast) with fixed text and icon; type 0
        // and below is a country row with its own name, count and flag.
        if (item.getVpnType() > 0) {
            if (item.getVpnType() == 1) {
                holder.setText(R.id.tv_title, mContext.getString(R.string.free))
                        .setText(R.id.tv_desc, mContext.getString(R.string.free_subtitle))
                        .setImageResource(R.id.iv_flag, R.drawable.locations_icon_free_default);
            } else if (item.getVpnType() == 2) {
                holder.setText(R.id.tv_title, mContext.getString(R.string.fast))
                        .setText(R.id.tv_desc, mContext.getString(R.string.fast_subtitle))
                        .setImageResource(R.id.iv_flag, R.drawable.locations_icon_fast_default);
            }
        } else {
            holder.setText(R.id.tv_title, item.getCountryName())
                    .setText(R.id.tv_desc, item.getCount() + CommonsUtils.getRandom() + mContext.getString(R.string._servers))
                    .setImageResource(R.id.iv_flag, ServerLogoUpdater.getServerLogoRid(item.getCountryCode()));
        }


        ImageView iv_speed = holder.getView(R.id.iv_speed);
        ImageView iv_selected = holder.getView(R.id.iv_selected);

        // A speed of -3 or lower hides the latency. Otherwise the text shows half the raw value,
        // so 250 gives "125ms". The icon threshold uses the raw value: 250 is below 299 and gets
        // speed_4, while 300 gets speed_3.
        if (item.getSpeed() > -3) {
            iv_speed.setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_speed, item.getSpeed() / 2 + "ms");

            if (item.getSpeed() < 299) {
                iv_speed.setImageResource(R.drawable.icon_servers_item_speed_4);
            } else {
                iv_speed.setImageResource(R.drawable.icon_servers_item_speed_3);
            }

        } else {
            holder.setText(R.id.tv_speed, "");
            holder.getView(R.id.iv_speed).setVisibility(View.GONE);
        }

        // A row counts as selected only when both its VPN type and its country code equal the
        // saved model's. equals is called on the row's code, not the saved one's.
        iv_selected.setVisibility(View.VISIBLE);
        if (selectVpnModel != null) {
            if (selectVpnModel.getVpnType() == item.getVpnType() && item.getCountryCode().equals(selectVpnModel.getCountryCode())) {
                iv_selected.setImageResource(R.drawable.icon_servers_item_selected);
            } else {
                iv_selected.setImageResource(R.drawable.pop_servers_item_unselected_icon);
            }
        } else {
            // With nothing saved, the free entry (type 1) is shown as the default selection.
            if (item.getVpnType() == 1) {
                iv_selected.setImageResource(R.drawable.icon_servers_item_selected);
            } else {
                iv_selected.setImageResource(R.drawable.pop_servers_item_unselected_icon);
            }
        }

    }
}
