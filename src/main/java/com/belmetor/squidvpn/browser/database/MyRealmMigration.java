/*
 * Acts as both the Realm schema migration and the source of Realm instances for the DAOs, through
 * a lazily built singleton. migrate upgrades only from schema version 3, adding a required topTime
 * Long field to CollectionBean; other old versions pass through with no schema change.
 */
package com.belmetor.squidvpn.browser.database;

import com.belmetor.squidvpn.utils.LogUtils;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class MyRealmMigration implements RealmMigration {
    private static MyRealmMigration sInstance;

    public static MyRealmMigration getInstance() {
        // The lock is taken only while no instance exists yet, and the second check stops two
        // threads from each creating one.
        if (sInstance == null) {
            synchronized (MyRealmMigration.class) {
                if (sInstance == null) {
                    sInstance = new MyRealmMigration();
                }
            }
        }
        return sInstance;
    }

    public Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        LogUtils.d("database  old version=" + oldVersion + "  new version=" + newVersion);

        // Switches on the stored version, so a database at 3 gets the topTime field, which
        // CollectionDao sorts and updates on.
        switch ((int) oldVersion) {
            case 3:
                RealmObjectSchema collectionBean = schema.get("CollectionBean");
                if (collectionBean != null) {
                    // REQUIRED makes the field a non-null long, so existing rows get a value
                    // rather than null.
                    collectionBean.addField("topTime", Long.class, FieldAttribute.REQUIRED);
                    LogUtils.d("collectionBean != null");
                } else {
                    LogUtils.d("collectionBean == null");
                }
                break;
        }
    }
}
