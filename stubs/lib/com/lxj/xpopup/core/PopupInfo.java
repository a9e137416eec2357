// Stand-in for XPopup (not served): a popup's options.
package com.lxj.xpopup.core;

import android.view.View;

public class PopupInfo {
    public boolean isCenterHorizontal;
    public boolean isDestroyOnDismiss;
    public View atView;
    public boolean hasShadowBg = true;
    public int navigationBarColor;
    public int offsetY;
    public float borderRadius;
    public boolean isMoveUpToKeyboard = true;
}
