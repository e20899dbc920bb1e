// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The live answer of a query: it is evaluated again after each commit (and on every access while
 * a transaction is open). Iterating walks a snapshot, so elements may be deleted meanwhile.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private long rowsVersion;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private synchronized List<E> rows() {
        if (rows == null || rowsVersion != Realm.version || Realm.writing()) {
            rowsVersion = Realm.version;
            rows = Collections.unmodifiableList(query.evaluate());
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public boolean deleteAllFromRealm() {
        // Works outside a transaction here; Realm throws IllegalStateException there.
        List<E> all = rows();
        Realm.delete(all);
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        Realm.removeListener(this, null);
    }

    @Override
    public boolean isValid() {
        // Always true, even after close, while Realm reports false once its instance is closed.
        return true;
    }

    @Override
    public boolean isManaged() {
        return true;
    }
}
