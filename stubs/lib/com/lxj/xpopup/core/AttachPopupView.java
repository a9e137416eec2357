// Stand-in for XPopup (not served): content just below the view it is attached to, or above it,
// offsetY mirrored, when there is no room below.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }

    @Override
    protected FrameLayout.LayoutParams getContentParams() {
        View frame = popupInfo.atView.getRootView().findViewById(android.R.id.content);
        int[] anchor = new int[2];
        int[] origin = new int[2];
        popupInfo.atView.getLocationInWindow(anchor);
        frame.getLocationInWindow(origin);
        contentView.measure(MeasureSpec.makeMeasureSpec(frame.getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(frame.getHeight(), MeasureSpec.AT_MOST));
        int height = contentView.getMeasuredHeight();
        int below = anchor[1] - origin[1] + popupInfo.atView.getHeight() + popupInfo.offsetY;
        int above = anchor[1] - origin[1] - popupInfo.offsetY - height;
        return topParams(below + height <= frame.getHeight() ? below : Math.max(0, above));
    }
}
