// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

import java.util.List;

/** A stored, ordered collection: RealmResults or RealmList. */
public interface OrderedRealmCollection<E> extends List<E> {
    /**
     * Realm's interface, through RealmCollection, also declares sorting, first, last, where and
     * deletion methods.
     */
    boolean isValid();

    boolean isManaged();
}
