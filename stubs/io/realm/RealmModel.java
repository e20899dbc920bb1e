// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

/** Marks a class whose objects the store keeps. */
public interface RealmModel {
}
