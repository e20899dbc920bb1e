// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
