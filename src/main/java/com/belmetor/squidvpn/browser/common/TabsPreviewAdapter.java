/*
 * Renders each open tab as a card with a page snapshot, a small icon and a title, and highlights
 * one selected position with an inset. setSelected only stores the position, so rows show the new
 * highlight once the adapter rebinds them.
 */
package com.belmetor.squidvpn.browser.common;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.utils.CommonsUtils;

import java.util.List;

public class TabsPreviewAdapter extends BaseQuickAdapter<TabsPreviewBean, BaseViewHolder> {
    /**
     * Adapter position of the highlighted tab; starts at the first row.
     */
    private int mSelected=0;
    public TabsPreviewAdapter(List<TabsPreviewBean> data) {
        super(R.layout.item_tabs_preview_adapter, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, TabsPreviewBean tabsPreviewBean) {
        CardView mCVWrap = helper.getView(R.id.cv_wrap);
        FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The selected card gets a 1dp inset on every side, converted to pixels, while other cards
        // fill their frame with no margins.
        int margin = CommonsUtils.dip2px(1);
        selectedParams.setMargins(margin, margin, margin, margin);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0,0,0,0);
        mCVWrap.setLayoutParams(params);
        // Recycled rows may carry a previous row's params, so the choice is made again on every
        // bind by comparing the row's absolute adapter position with mSelected.
        mCVWrap.setLayoutParams(mSelected != helper.getAbsoluteAdapterPosition() ? params : selectedParams );
        // A tab whose title is exactly "about:blank" is shown as the home page, with the home icon
        // and the localized home label in place of its title.
        if("about:blank".equals(tabsPreviewBean.getTitle())){
             helper.setImageBitmap(R.id.iv_preview,tabsPreviewBean.getPreview())
                    .setImageResource(R.id.iv_icon,R.drawable.icon_home)
                    .setText(R.id.tv_title, R.string.home);
         }else {
            // With no favicon bitmap, the generic added-website drawable stands in.
            if(tabsPreviewBean.getIcon() == null){
                 helper.setImageBitmap(R.id.iv_preview,tabsPreviewBean.getPreview())
                            .setImageResource(R.id.iv_icon,R.drawable.icon_added_website)
                            .setText(R.id.tv_title, tabsPreviewBean.getTitle());
            }else {
                helper.setImageBitmap(R.id.iv_preview,tabsPreviewBean.getPreview())
                        .setImageBitmap(R.id.iv_icon, tabsPreviewBean.getIcon())
                        .setText(R.id.tv_title, tabsPreviewBean.getTitle());
            }


        }


    }

    public void setSelected(int selected) {
        mSelected = selected;
    }
}
