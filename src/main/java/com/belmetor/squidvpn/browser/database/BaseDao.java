/*
 * Declares the common persistence operations that each DAO implements: rows keyed by a string id,
 * plus close for releasing the storage handle.
 */
package com.belmetor.squidvpn.browser.database;

import java.util.List;

public interface BaseDao<T> {

    void insert(T t)throws Exception;
    void update(T t)throws  Exception;
    void delete(String id)throws Exception;
    void deleteAll()throws Exception;
    T find(String id)throws Exception;
    List<T> findAll() throws Exception;
    void close();

}
