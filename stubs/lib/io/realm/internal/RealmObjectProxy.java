// Stand-in for Realm (see Realm): what a managed proxy class would implement; this store keeps
// the model classes themselves.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
