// Stand-in for Realm (see Realm): runs when a stored realm is older than its configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
