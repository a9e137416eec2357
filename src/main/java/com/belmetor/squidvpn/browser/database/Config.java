/*
 * Constants naming the Realm database file, its encryption key and its schema version.
 */
package com.belmetor.squidvpn.browser.database;

public class Config {

    public static final String dbName = "j_data";

    public static final String dbKey = "<DB_ENCRYPTION_KEY_PLACEHOLDER>";

    //数据库版本  Long类型
    public static final Long dbVersion = 4L;
}
