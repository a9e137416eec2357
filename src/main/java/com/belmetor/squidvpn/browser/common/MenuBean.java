package com.belmetor.squidvpn.browser.common;

/**
 * A menu row: an icon and a title, both resource ids.
 */
public class MenuBean {
    private final int iconResId;
    private final int titleResId;

    public MenuBean(int iconResId, int titleResId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
