// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

/** String-named access to the store, as a migration sees it. */
public class DynamicRealm {

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }

    /** Deletes every stored object of the named class. */
    public void delete(String className) {
        Realm.delete(Realm.all(className));
    }
}
