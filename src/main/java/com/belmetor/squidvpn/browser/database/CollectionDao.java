/*
 * Stores bookmarked sites as CollectionBean rows in Realm, behind a lazily created singleton.
 * Writes run as asynchronous transactions, so they return before anything is committed; a caller
 * that must act afterwards uses the insert overload with success and error callbacks. Reads run on
 * the caller's Realm and return live, managed results, with findAll ordered by topTime, newest
 * first. getLimitList turns a slice of such results into detached copies for paging.
 */
package com.belmetor.squidvpn.browser.database;

import com.belmetor.squidvpn.browser.common.CollectionBean;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class CollectionDao extends BaseDaoImp<CollectionBean> {

    private static CollectionDao dao;

    public static CollectionDao getInstance() {
        if (dao == null) {
            dao = new CollectionDao();
        }
        return dao;
    }

    /**
     * limit实时插叙加载操作,分页查找
     *
     * @param rc     结果集合RealmResults<T>
     * @param offset 从第几项开始,即位置
     * @param count  需要查找数量
     * @param <E>    泛型T
     * @return List<T>
     */
    public static <E extends RealmModel> List<E> getLimitList(RealmResults<E> rc, int offset, int count) {
        List<E> list = new ArrayList<>();
        // Opens its own default Realm only for copying, and closes it on both return paths.
        Realm realm = Realm.getDefaultInstance();
        if (rc.size() == 0) {
            realm.close();
            return list;
        }
        // Walks indexes offset to offset+count-1 and stops at the end; for example, size 25,
        // offset 20 and count 10 copy items 20 to 24. copyFromRealm detaches each item, so it
        // stays usable after this Realm is closed.
        for (int i = offset; i < offset + count; i++) {
            if (i >= rc.size()) {
                break;
            }
            E e = rc.get(i);
            e = realm.copyFromRealm(e);
            list.add(e);
        }
        realm.close();
        return list;
    }

    @Override
    public void insert(CollectionBean collectionBean) throws Exception {
        // Returns at once; errors inside the background transaction are not reported to the
        // caller.
        getRealm().executeTransactionAsync(realm -> realm.insert(collectionBean));
    }

    public void insert(CollectionBean collectionBean, Realm.Transaction.OnSuccess onSuccess, Realm.Transaction.OnError onError ) throws Exception {
        getRealm().executeTransactionAsync(realm -> realm.insert(collectionBean),onSuccess,onError);
    }

    @Override
    public void update(CollectionBean collectionBean) throws Exception {
        // Matches on id inside the transaction. A found row has its fields overwritten and a
        // missing one is inserted, so this acts as an upsert.
        getRealm().executeTransactionAsync(realm -> {
            CollectionBean first = realm.where(CollectionBean.class).
                    equalTo("id", collectionBean.getId()).findFirst();

            if (first != null) {
                first.setId(collectionBean.getId());
                first.setUrl(collectionBean.getUrl());
                first.setTitle(collectionBean.getTitle());
                first.setIconPath(collectionBean.getIconPath());
                first.setTopTime(collectionBean.getTopTime());
            } else {
                try {
                    // Insert within the running transaction's realm
                    realm.insert(collectionBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void delete(String id) throws Exception {
        getRealm().executeTransactionAsync(realm -> {
            // Deletes every row with that id; zero matches is a no-op.
            RealmResults<CollectionBean> collectionBeans = realm.where(CollectionBean.class).equalTo("id", id).findAll();
            if (collectionBeans != null) {
                collectionBeans.deleteAllFromRealm();
            }
        });

    }

    @Override
    public void deleteAll() {
        getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<CollectionBean> collectionBeans = realm.where(CollectionBean.class).findAll();
                if (collectionBeans != null) {
                    collectionBeans.deleteAllFromRealm();
                }
            }
        });
    }


    @Override
    public CollectionBean find(String url) throws Exception {
        // Looks rows up by url rather than id and returns the first match, a managed object that
        // is valid only while this thread's Realm stays open.
        RealmResults<CollectionBean> connections = getRealm().where(CollectionBean.class).equalTo("url", url).findAll();
        if (connections.size() > 0) {
            return connections.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<CollectionBean> findAll() throws Exception {
        // Live RealmResults, which refresh as later transactions commit and are read on this
        // thread.
        RealmResults<CollectionBean> collectionBeans = getRealm()
                .where(CollectionBean.class)
                .sort("topTime", Sort.DESCENDING)
                .findAll();
        return collectionBeans;
    }

    @Override
    public void close() {
        // Releases one count of this thread's default Realm.
        getRealm().close();
    }
}
