/*
 * Binds each RecommendUrlBean to a list row, choosing between a letter logo and a drawable icon,
 * then sets the title text. The quick adapter calls convert once for each row it binds, and each
 * branch leaves exactly one of the two icon views visible.
 */
package com.belmetor.squidvpn.browser.common;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.browser.widgets.WebSiteLogo;

import java.util.List;

public class RecommendUrlAdapter extends BaseQuickAdapter<RecommendUrlBean,BaseViewHolder> {
    public RecommendUrlAdapter(List<RecommendUrlBean> data) {
        super(R.layout.item_recommend_url_adapter,data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecommendUrlBean recommendUrlBean) {
        String title = recommendUrlBean.getTitle();
        WebSiteLogo wsl_icon = helper.getView(R.id.wsl_icon);
        ImageView iv_icon = helper.getView(R.id.iv_icon);
        // A non-empty icon path wins over the drawable id. The row shows a WebSiteLogo holding the
        // title's first character, for example "Google" gives "G", or "E" when the title is null
        // or empty.
        if(!TextUtils.isEmpty(recommendUrlBean.getIconPath())){
            if(!TextUtils.isEmpty(title) && title.length() > 0){
                wsl_icon.setName(String.valueOf(title.charAt(0)));
            }else {
                wsl_icon.setName("E");
            }
            iv_icon.setVisibility(View.GONE);
            wsl_icon.setVisibility(View.VISIBLE);

        }else {
            // An icon id of 0 means no drawable was given, the int default left by the path
            // constructor, so the row falls back to the same letter logo; any other id is shown as
            // an image resource.
            if(recommendUrlBean.getIcon() == 0){
                if(!TextUtils.isEmpty(title) && title.length() > 0){
                    wsl_icon.setName(String.valueOf(title.charAt(0)));
                }else {
                    wsl_icon.setName("E");
                }
                iv_icon.setVisibility(View.GONE);
                wsl_icon.setVisibility(View.VISIBLE);
            }else {
                wsl_icon.setVisibility(View.GONE);
                iv_icon.setVisibility(View.VISIBLE);
                iv_icon.setImageResource(recommendUrlBean.getIcon());
            }
        }
        helper.setText(R.id.tv_title,title);
    }
}
