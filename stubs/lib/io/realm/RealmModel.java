// Stand-in for Realm (see Realm).
package io.realm;

public interface RealmModel {
}
