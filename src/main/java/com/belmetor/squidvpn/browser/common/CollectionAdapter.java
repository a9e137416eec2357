/*
 * Binds each CollectionBean row to an icon and a title. A blank icon path uses the built-in
 * website drawable, and otherwise the file at that path is decoded into a bitmap.
 */
package com.belmetor.squidvpn.browser.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belmetor.squidvpn.R;

import java.util.List;

public class CollectionAdapter extends BaseQuickAdapter<CollectionBean, BaseViewHolder>
{
    public CollectionAdapter(List<CollectionBean> data)
    {
        super(R.layout.item_collection_adapter, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CollectionBean item)
    {
        if(TextUtils.isEmpty(item.getIconPath()))
        {
            helper.setImageResource(R.id.iv_icon, R.drawable.icon_added_website)
                    .setText(R.id.tv_title, item.getTitle());
        }
        else
        {
            // If the icon file is missing or can't be decoded, the row falls back to the default
            // icon, and the title is still set.
            try
            {
                Bitmap bitmap = BitmapFactory.decodeFile(item.getIconPath());
                // decodeFile returns null rather than throwing for a missing or undecodable file,
                // so the null is turned into an exception to reach the same fallback branch.
                if (bitmap == null) {
                    throw new IllegalArgumentException("no icon at " + item.getIconPath());
                }
                helper.setImageBitmap(R.id.iv_icon, bitmap)
                        .setText(R.id.tv_title, item.getTitle());
            }
            catch (Exception e)
            {
                helper.setImageResource(R.id.iv_icon, R.drawable.icon_added_website)
                        .setText(R.id.tv_title, item.getTitle());
            }
        }
    }
}
