/*
 * Flow-layout tag adapter that inflates one view per KeywordHistoryBean showing its key. A small
 * website icon is shown only when UrlUtils.isUrl accepts the key.
 */
package com.belmetor.squidvpn.browser.common;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.browser.utils.UrlUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

public class KeywordHistoryAdapter extends TagAdapter<KeywordHistoryBean>
{

    public KeywordHistoryAdapter(List<KeywordHistoryBean> list)
    {
        super(list);
    }

    @Override
    public View getView(FlowLayout flowLayout, int i, KeywordHistoryBean bean)
    {
        // Inflated with attachToRoot false, so the FlowLayout adds the returned view itself and
        // the parent supplies its layout params.
        LinearLayout ll = (LinearLayout) LayoutInflater.from(flowLayout.getContext()).inflate(R.layout.item_full_screen_dialog_keyword, flowLayout, false);
        TextView tv = ll.findViewById(R.id.tv_keyword);
        ImageView iv = ll.findViewById(R.id.iv_website);
        String key = bean.getKey();
        if(UrlUtils.isUrl(key))
        {
            iv.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE rather than INVISIBLE, so plain keywords take no space for the icon.
            iv.setVisibility(View.GONE);
        }
        tv.setText(key);
        return ll;
    }
}
