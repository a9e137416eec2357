/*
 * Realm-stored search history entry with an id, the typed key and a url. Getters and setters route
 * through the realmGet$ and realmSet$ accessors, which here just use the private fields. toString
 * prints all three values through the same accessors. The constructor injects the Realm object
 * context only when the instance is a proxy.
 */
package com.belmetor.squidvpn.browser.common;

import io.realm.RealmObject;
import io.realm.com_belmetor_squidvpn_browser_common_KeywordHistoryBeanRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class KeywordHistoryBean extends RealmObject
        implements com_belmetor_squidvpn_browser_common_KeywordHistoryBeanRealmProxyInterface
{
    private String id;

    /**
     * Shown by KeywordHistoryAdapter, which shows a website icon when this value passes
     * UrlUtils.isUrl.
     */
    private String key;

    private String url;

    public KeywordHistoryBean()
    {
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId()
    {
        return realmGet$id();
    }

    public void setId(String id)
    {
        realmSet$id(id);
    }

    public String getKey()
    {
        return realmGet$key();
    }

    public void setKey(String key)
    {
        realmSet$key(key);
    }

    public String getUrl()
    {
        return realmGet$url();
    }

    public void setUrl(String url)
    {
        realmSet$url(url);
    }

    @Override
    public String toString()
    {
        // Reads through the accessors rather than the fields, so a proxy subclass reports the
        // values it serves; a null field prints as 'null' in quotes.
        return "KeywordHistoryBean{" +
                "id='" + realmGet$id() + '\'' +
                ", key='" + realmGet$key() + '\'' +
                ", url='" + realmGet$url() + '\'' +
                '}';
    }

    @Override
    public String realmGet$id()
    {
        return id;
    }

    @Override
    public String realmGet$key()
    {
        return key;
    }

    @Override
    public String realmGet$url()
    {
        return url;
    }

    @Override
    public void realmSet$id(String value)
    {
        id = value;
    }

    @Override
    public void realmSet$key(String value)
    {
        key = value;
    }

    @Override
    public void realmSet$url(String value)
    {
        url = value;
    }
}
