// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

/** The stored classes by name. Model classes define the fields, so this only names a class. */
public class RealmSchema {

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        // Never null here, unlike Realm, which returns null for unknown classes.
        return new RealmObjectSchema(className);
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema(className);
    }
}
