/*
 * Bottom sheet that shows edit, topping and delete actions in a grid and forwards the chosen one
 * to an OnOperListener. onCreate builds parallel title and icon arrays and turns them into
 * SimpleAdapter rows. Each tapped grid position then maps to one listener method, and the left
 * button only closes the sheet.
 */
package com.belmetor.squidvpn.browser.widgets;

import android.content.Context;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.belmetor.squidvpn.R;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 收藏操作弹窗
 */
public class CollectionOperPopup extends BottomPopupView {

    /**
     * Grid positions. They match the order of mTitleArray and mIconArray, so reordering either
     * array means changing these values too.
     */
    private static final int ITEM_EDIT = 0;
    private static final int ITEM_TOPPING = 1;
    private static final int ITEM_DELETE = 2;

    private String mTitleArray[];
    private int mIconArray[];
    private Context mContext;
    private OnOperListener mOnOperListener;

    public CollectionOperPopup(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_collection_oper;
    }

    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .8f);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        mTitleArray = new String[]{mContext.getString(R.string.edit), mContext.getString(R.string.topping), mContext.getString(R.string.delete)};

        mIconArray = new int[]{R.drawable.icon_bookmarks_pop_edit, R.drawable.icon_bookmarks_pop_topping, R.drawable.icon_bookmarks_pop_delete};

        // One map per item, whose keys must match the from-array given to SimpleAdapter below.
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<>();
        for (int i = 0; i < mTitleArray.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("itemImage", mIconArray[i]);
            map.put("itemText", mTitleArray[i]);
            lstImageItem.add(map);
        }

        // "itemImage" is bound to R.id.item_image and "itemText" to R.id.item_text, giving each
        // cell its icon and label.
        SimpleAdapter adapter = new SimpleAdapter(this.getContext(), lstImageItem,
                R.layout.item_collection_oper_popu_grid,
                new String[]{"itemImage", "itemText"}, new int[]{R.id.item_image, R.id.item_text});

        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case ITEM_EDIT:
                    // Edit runs its callback through dismissWith, after the sheet has closed.
                    // Topping and delete call the listener first and dismiss afterwards.
                    dismissWith(() -> {
                        if (mOnOperListener != null) {
                            mOnOperListener.onEdit();
                        }
                    });

                    break;
                case ITEM_TOPPING:
                    if (mOnOperListener != null) {
                        mOnOperListener.onTopping();
                    }

                    dismiss();
                    break;
                case ITEM_DELETE:
                    if (mOnOperListener != null) {
                        mOnOperListener.onDelete();
                    }

                    dismiss();
                    break;
            }
        });

        findViewById(R.id.tv_left_btn).setOnClickListener(v -> {
            dismiss();
        });

    }

    public void setOnOperListener(OnOperListener onOperListener) {
        mOnOperListener = onOperListener;
    }

    public interface OnOperListener {
        void onEdit();

        void onTopping();

        void onDelete();
    }

}
