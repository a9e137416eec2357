/*
 * Realm-stored bookmark with an id, icon file path, url, title and topTime. The public getters and
 * setters go through the realmGet$ and realmSet$ accessors rather than the fields, so a Realm
 * proxy subclass can override the accessors. The plain accessors here just read and write the
 * fields of an unmanaged instance.
 */
package com.belmetor.squidvpn.browser.common;

import io.realm.RealmObject;
import io.realm.com_belmetor_squidvpn_browser_common_CollectionBeanRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CollectionBean extends RealmObject
        implements com_belmetor_squidvpn_browser_common_CollectionBeanRealmProxyInterface
{
    /**
     * Kept when CollectionActivity pins a row, so its new bean carries the same id as the stored
     * one.
     */
    private String id;

    private String iconPath;

    private String url;

    private String title;

    /**
     * Set by CollectionActivity to System.currentTimeMillis() when a row is pinned; zero on a new
     * instance.
     */
    private long topTime;

    public CollectionBean()
    {
        // Only a proxy instance gets its Realm context injected; a bean created with new stays
        // unmanaged.
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getIconPath()
    {
        return realmGet$iconPath();
    }

    public void setIconPath(String iconPath)
    {
        realmSet$iconPath(iconPath);
    }

    public String getUrl()
    {
        return realmGet$url();
    }

    public void setUrl(String url)
    {
        realmSet$url(url);
    }

    public String getId()
    {
        return realmGet$id();
    }

    public void setId(String id)
    {
        realmSet$id(id);
    }

    public String getTitle()
    {
        return realmGet$title();
    }

    public void setTitle(String title)
    {
        realmSet$title(title);
    }

    public long getTopTime()
    {
        return realmGet$topTime();
    }

    public void setTopTime(long topTime)
    {
        realmSet$topTime(topTime);
    }

    @Override
    public String realmGet$iconPath()
    {
        return iconPath;
    }

    @Override
    public String realmGet$id()
    {
        return id;
    }

    @Override
    public String realmGet$title()
    {
        return title;
    }

    @Override
    public long realmGet$topTime()
    {
        return topTime;
    }

    @Override
    public String realmGet$url()
    {
        return url;
    }

    @Override
    public void realmSet$iconPath(String value)
    {
        iconPath = value;
    }

    @Override
    public void realmSet$id(String value)
    {
        id = value;
    }

    @Override
    public void realmSet$title(String value)
    {
        title = value;
    }

    @Override
    public void realmSet$topTime(long value)
    {
        topTime = value;
    }

    @Override
    public void realmSet$url(String value)
    {
        url = value;
    }
}
