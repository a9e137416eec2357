/*
 * Carries one tab's title, URL, favicon bitmap and page snapshot for TabsPreviewAdapter.
 */
package com.belmetor.squidvpn.browser.common;

import android.graphics.Bitmap;

public class TabsPreviewBean {
    /**
     * May be null, in which case the adapter shows a default drawable.
     */
    private Bitmap icon;
    private Bitmap preview;
    private String title;
    private String url;

    /**
     * Arguments come in the order title, url, icon, preview, which differs from the field order.
     */
    public TabsPreviewBean(String title,  String url,Bitmap icon,Bitmap preview) {
        this.preview = preview;
        this.title = title;
        this.url = url;
        this.icon =icon;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
