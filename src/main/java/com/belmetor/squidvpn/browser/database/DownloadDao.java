/*
 * Persists download records in Realm through a lazily created singleton, keyed by URL for update,
 * delete and find. Unlike the collection DAO, writes use synchronous executeTransaction, so each
 * change is committed by the time the call returns. Fields are copied one by one through Realm's
 * generated realmGet$/realmSet$ accessors instead of inserting the passed bean itself.
 */
package com.belmetor.squidvpn.browser.database;

import com.belmetor.squidvpn.browser.common.DownloadBean;

import io.realm.RealmResults;

import java.util.List;

public class DownloadDao extends BaseDaoImp<DownloadBean> {

    private static DownloadDao dao;

    public static DownloadDao getInstance() {
        if (dao == null) {
            dao = new DownloadDao();
        }
        return dao;
    }

    @Override
    public void insert(DownloadBean downloadBean) throws Exception {
        getRealm().executeTransaction(realm -> {
            // createObject makes a fresh managed row, and the passed bean's fields are copied into
            // it; the passed bean itself stays unmanaged.
            DownloadBean storedBean = realm.createObject(DownloadBean.class);
            storedBean.realmSet$id(downloadBean.realmGet$id());
            storedBean.realmSet$url(downloadBean.realmGet$url());
            storedBean.realmSet$fileName(downloadBean.realmGet$fileName());
            storedBean.realmSet$filePath(downloadBean.realmGet$filePath());
            storedBean.realmSet$fileIcon(downloadBean.realmGet$fileIcon());
            storedBean.realmSet$status(downloadBean.realmGet$status());
            storedBean.realmSet$progress(downloadBean.realmGet$progress());
            storedBean.realmSet$currentLength(downloadBean.realmGet$currentLength());
            storedBean.realmSet$totalLength(downloadBean.realmGet$totalLength());
        });
    }

    @Override
    public void update(DownloadBean downloadBean) throws Exception {
        getRealm().executeTransaction(realm -> {
            // Finds the first stored row with the same url; when none exists, nothing is written,
            // unlike CollectionDao.update, which inserts.
            DownloadBean storedBean = realm.where(DownloadBean.class).
                    equalTo("url", downloadBean.realmGet$url()).findFirst();

            if (storedBean != null) {
                // Copies every field, the id included, so the stored id follows the passed bean.
                storedBean.realmSet$id(downloadBean.realmGet$id());
                storedBean.realmSet$url(downloadBean.realmGet$url());
                storedBean.realmSet$fileName(downloadBean.realmGet$fileName());
                storedBean.realmSet$filePath(downloadBean.realmGet$filePath());
                storedBean.realmSet$fileIcon(downloadBean.realmGet$fileIcon());
                storedBean.realmSet$status(downloadBean.realmGet$status());
                storedBean.realmSet$progress(downloadBean.realmGet$progress());
                storedBean.realmSet$currentLength(downloadBean.realmGet$currentLength());
                storedBean.realmSet$totalLength(downloadBean.realmGet$totalLength());
            }
        });
    }

    @Override
    public void delete(String url) throws Exception {
        getRealm().executeTransaction(realm -> {
            // Removes every row sharing the URL, not only the first.
            RealmResults<DownloadBean> storedBeans = realm.where(DownloadBean.class).equalTo("url", url).findAll();
            if (storedBeans != null) {
                storedBeans.deleteAllFromRealm();
            }
        });

    }

    @Override
    public void deleteAll() throws Exception {
        getRealm().executeTransaction(realm -> {
            RealmResults<DownloadBean> storedBeans = realm.where(DownloadBean.class).findAll();
            if (storedBeans != null) {
                storedBeans.deleteAllFromRealm();
            }
        });
    }

    @Override
    public DownloadBean find(String url) throws Exception {
        // Returns the first match by url as a managed object, or null when none matches.
        RealmResults<DownloadBean> connections = getRealm().where(DownloadBean.class).equalTo("url", url).findAll();
        if (connections.size() > 0) {
            return connections.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<DownloadBean> findAll() throws Exception {
        // Live, unsorted results bound to this thread's Realm.
        return getRealm().where(DownloadBean.class).findAll();
    }

    @Override
    public void close() {
        getRealm().close();
    }
}
