// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list field of a model. Once its owner is stored the list is managed: an unmanaged object
 * added to it is stored first (upserted by primary key), and objects deleted from the store leave it.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final List<E> items = new ArrayList<>();
    boolean managed;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        // No transaction is needed here; Realm throws IllegalStateException when a managed list is
        // changed outside one.
        items.add(location, managed ? Realm.adopt(object) : object);
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, managed ? Realm.adopt(object) : object);
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }

    /** A query over the elements, in list order. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isManaged() {
        return managed;
    }
}
