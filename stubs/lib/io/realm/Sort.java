// Stand-in for Realm (see Realm).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
