// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

import java.util.Collections;

/** Base of the model classes. */
public abstract class RealmObject implements RealmModel {

    /** Takes this object out of the store and out of every list holding it. */
    public final void deleteFromRealm() {
        // An unmanaged object is skipped without error and no transaction is checked, unlike
        // Realm, which throws in both cases.
        Realm.delete(Collections.singletonList(this));
    }

    public final boolean isManaged() {
        return Realm.isManaged(this);
    }

    /** Called after each commit while this object is stored. */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Realm.addListener(this, listener);
    }

    public final void removeChangeListener(RealmChangeListener listener) {
        Realm.removeListener(this, listener);
    }
}
