/*
 * Holds one recommended site for RecommendUrlAdapter: its URL, its title and either a drawable
 * resource id or an icon path.
 */
package com.belmetor.squidvpn.browser.common;

public class RecommendUrlBean {
    private int icon;
    private String iconPath;
    private String title;
    private String url;

    /**
     * Leaves iconPath null, so the adapter takes the drawable-id branch.
     */
    public RecommendUrlBean(int icon, String title, String url) {
        this.icon = icon;
        this.url = url;
        this.title = title;
    }

    /**
     * Leaves icon at 0, and the adapter shows the letter logo whenever this path is non-empty.
     */
    public RecommendUrlBean(String iconPath, String title, String url) {
        this.iconPath = iconPath;
        this.url = url;
        this.title =title;
    }

    public int getIcon() {
        return icon;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
