// Stand-in for XPopup (not served): content just below the view it is attached to.
package com.lxj.xpopup.core;

import android.content.Context;
import android.widget.FrameLayout;

public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }

    @Override
    protected FrameLayout.LayoutParams getContentParams() {
        int[] location = new int[2];
        int height = 0;
        if (popupInfo.atView != null) {
            popupInfo.atView.getLocationInWindow(location);
            height = popupInfo.atView.getHeight();
        }
        return topParams(location[1] + height + popupInfo.offsetY);
    }
}
