// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

/** Options of copyToRealm/copyToRealmOrUpdate; the store has no use for them. */
public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
