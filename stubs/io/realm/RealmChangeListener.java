// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

/** Told after a commit that may have changed what it watches. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
