// Stand-in for XPopup (not served): content offsetY below the top, centred when asked.
package com.lxj.xpopup.core;

import android.content.Context;
import android.widget.FrameLayout;

public class PositionPopupView extends BasePopupView {
    public PositionPopupView(Context context) {
        super(context);
    }

    @Override
    protected FrameLayout.LayoutParams getContentParams() {
        return topParams(popupInfo.offsetY);
    }
}
