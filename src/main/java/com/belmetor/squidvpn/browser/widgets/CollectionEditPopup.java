/*
 * Bottom sheet for adding or editing a collection entry, filled from the CollectionBean passed in
 * and capped at 80% of the screen height. The confirm button checks that the title and link are
 * non-empty. If neither changed, it closes without a callback; otherwise it hands a new bean to
 * the listener after the popup closes. The isUpdate flag is not read here and is only passed
 * through to the listener.
 */
package com.belmetor.squidvpn.browser.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.browser.common.CollectionBean;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

/**
 * 新增/编辑收藏
 */
public class CollectionEditPopup extends BottomPopupView {

    private boolean mIsUpdate;
    private EditText etTitle;
    private EditText etUrl;
    private Context mContext;
    private CollectionBean mCollectionBean;
    private OnOperListener mOnOperListener;

    public CollectionEditPopup(Context context, boolean isUpdate, CollectionBean collectionBean) {
        super(context);
        mContext = context;
        mIsUpdate = isUpdate;
        mCollectionBean = collectionBean;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_collection_edit;
    }

    @Override
    protected int getMaxHeight() {
        // For example, a screen 2000 px tall gives a maximum height of 1600 px.
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .8f);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        etTitle = findViewById(R.id.et_title);
        etUrl = findViewById(R.id.et_url);

        // mCollectionBean is read here, so the constructor must be given a non-null bean.
        etTitle.setText(mCollectionBean.getTitle());
        etUrl.setText(mCollectionBean.getUrl());

        findViewById(R.id.tv_right_btn).setOnClickListener(v -> {
            String title = etTitle.getText().toString();
            String url = etUrl.getText().toString();
            // The title is checked before the link, so when both are empty only the title message
            // shows.
            if (TextUtils.isEmpty(title)) {
                Toast.makeText(mContext, mContext.getString(R.string.empty_title_tips), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(url)) {
                Toast.makeText(mContext, mContext.getString(R.string.empty_link_tips), Toast.LENGTH_SHORT).show();
            } else {

                if (title.equals(mCollectionBean.getTitle()) && url.equals(mCollectionBean.getUrl())) {
                    dismiss();
                } else {
                    // The fresh bean keeps the original id and icon path and takes the edited
                    // title and url, leaving the bean that was passed in unchanged.
                    CollectionBean collectionBean = new CollectionBean();
                    collectionBean.setId(mCollectionBean.getId());
                    collectionBean.setTitle(title);
                    collectionBean.setUrl(url);
                    collectionBean.setIconPath(mCollectionBean.getIconPath());

                    if (mOnOperListener != null) {
                        dismissWith(() -> {
                            mOnOperListener.onConfirm(mIsUpdate, collectionBean);
                        });
                    }
                }

            }
        });

    }

    public void setOnOperListener(OnOperListener onOperListener) {
        mOnOperListener = onOperListener;
    }

    public interface OnOperListener {
        void onConfirm(boolean isUpdate, CollectionBean collectionBean);
    }


}
