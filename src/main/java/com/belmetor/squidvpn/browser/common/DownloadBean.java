/*
 * Realm-stored download record with identity, file, progress, status, size and speed fields. The
 * fields are public, so callers can use them directly as well as through the realmGet$ and
 * realmSet$ accessors, which read and write the same fields. The lengths and speed are kept as
 * strings, while progress and status are ints. No range or set of status values is enforced here.
 */
package com.belmetor.squidvpn.browser.common;

import io.realm.RealmObject;
import io.realm.com_belmetor_squidvpn_browser_common_DownloadBeanRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class DownloadBean extends RealmObject implements com_belmetor_squidvpn_browser_common_DownloadBeanRealmProxyInterface
{
    /**
     * Read and written by realmGet$id and realmSet$id; this class does not check it for null or
     * uniqueness.
     */
    public String id;

    /**
     * Plain int, zero on a new instance; no bounds are checked here.
     */
    public int progress;

    public String fileName;

    /**
     * 下载地址
     */
    public String url;

    /**
     * 下载状态
     */
    public int status;

    /**
     * Path string only; nothing here checks that the file exists.
     */
    public String filePath;

    /**
     * 已下载长度
     */
    public String currentLength;

    /**
     * 总长度
     */
    public String totalLength;

    /**
     * 下载速度
     */
    public String speed;

    public String fileIcon;

    /**
     * Only a Realm proxy instance has its object context injected, and an instance built with new
     * stays unmanaged.
     */
    public DownloadBean()
    {
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The accessors below only copy values in and out of the public fields, with no conversion or
     * validation.
     */
    @Override
    public String realmGet$currentLength()
    {
        return currentLength;
    }

    @Override
    public String realmGet$fileIcon()
    {
        return fileIcon;
    }

    @Override
    public String realmGet$fileName()
    {
        return fileName;
    }

    @Override
    public String realmGet$filePath()
    {
        return filePath;
    }

    @Override
    public String realmGet$id()
    {
        return id;
    }

    @Override
    public int realmGet$progress()
    {
        return progress;
    }

    @Override
    public String realmGet$speed()
    {
        return speed;
    }

    @Override
    public int realmGet$status()
    {
        return status;
    }

    @Override
    public String realmGet$totalLength()
    {
        return totalLength;
    }

    @Override
    public String realmGet$url()
    {
        return url;
    }

    @Override
    public void realmSet$currentLength(String value)
    {
        currentLength = value;
    }

    @Override
    public void realmSet$fileIcon(String value)
    {
        fileIcon = value;
    }

    @Override
    public void realmSet$fileName(String value)
    {
        fileName = value;
    }

    @Override
    public void realmSet$filePath(String value)
    {
        filePath = value;
    }

    @Override
    public void realmSet$id(String value)
    {
        id = value;
    }

    @Override
    public void realmSet$progress(int value)
    {
        progress = value;
    }

    @Override
    public void realmSet$speed(String value)
    {
        speed = value;
    }

    @Override
    public void realmSet$status(int value)
    {
        status = value;
    }

    @Override
    public void realmSet$totalLength(String value)
    {
        totalLength = value;
    }

    @Override
    public void realmSet$url(String value)
    {
        url = value;
    }
}
