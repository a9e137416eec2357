/*
 * Gives DAOs do-nothing defaults for every operation, so a subclass overrides only what it
 * supports; find and findAll return null unless overridden.
 */
package com.belmetor.squidvpn.browser.database;

import io.realm.Realm;

import java.util.List;

public class BaseDaoImp<T> implements BaseDao<T> {

    /**
     * Each call fetches this thread's default Realm through the migration singleton. Realm counts
     * every getDefaultInstance call, and each close releases one count.
     */
    public Realm getRealm() {
        return MyRealmMigration.getInstance().getRealm();
    }

    @Override
    public void insert(T t) throws Exception {

    }

    @Override
    public void update(T t) throws Exception {

    }

    @Override
    public void delete(String id) throws Exception {

    }

    @Override
    public void deleteAll() throws Exception {

    }

    @Override
    public T find(String id) throws Exception {

        return null;
    }

    @Override
    public List<T> findAll() throws Exception {

        return null;
    }

    @Override
    public void close() {

    }
}
