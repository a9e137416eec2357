/*
 * Saves and clears search keyword history in Realm through a singleton. Update, delete, find and
 * close keep the base do-nothing defaults, so history can only be appended to, read whole or
 * wiped.
 */
package com.belmetor.squidvpn.browser.database;

import com.belmetor.squidvpn.browser.common.KeywordHistoryBean;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class KeywordHistoryDao extends BaseDaoImp<KeywordHistoryBean> {

    private static KeywordHistoryDao dao;

    public static KeywordHistoryDao getInstance() {
        if (dao == null) {
            dao = new KeywordHistoryDao();
        }
        return dao;
    }

    @Override
    public void insert(KeywordHistoryBean keywordHistoryBean) throws Exception {
        // Asynchronous, so a findAll made right after may not yet include the new keyword.
        getRealm().executeTransactionAsync(realm -> realm.insert(keywordHistoryBean));
    }

    @Override
    public void deleteAll() throws Exception {
        getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<KeywordHistoryBean> keywordHistoryBeans = realm.where(KeywordHistoryBean.class).findAll();
                if (keywordHistoryBeans != null) {
                    keywordHistoryBeans.deleteAllFromRealm();
                }
            }
        });
    }

    @Override
    public List<KeywordHistoryBean> findAll() throws Exception {
        // Comes back in Realm's default order, live and bound to the calling thread.
        RealmResults<KeywordHistoryBean> keywordHistoryBeans = getRealm()
                .where(KeywordHistoryBean.class)
                .findAll();
        return keywordHistoryBeans;
    }
}
