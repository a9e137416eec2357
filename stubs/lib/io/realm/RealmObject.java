// Stand-in for Realm (see Realm): the base of stored classes.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
