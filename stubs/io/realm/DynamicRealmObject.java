// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

import java.util.Date;

/** A stored object read and written by field name. */
public class DynamicRealmObject {

    private final Object object;

    DynamicRealmObject(Object object) {
        this.object = object;
    }

    public int getInt(String fieldName) {
        // Narrows any numeric field with intValue(); Realm's getInt throws
        // IllegalArgumentException for a field that holds no integers.
        return ((Number) Realm.get(Realm.field(object.getClass(), fieldName), object)).intValue();
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setDate(String fieldName, Date value) {
        set(fieldName, value);
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        set(fieldName, value == null ? null : value.object);
    }

    public void setList(String fieldName, RealmList<DynamicRealmObject> list) {
        RealmList<Object> objects = new RealmList<>();
        for (DynamicRealmObject element : list) objects.add(element.object);
        objects.managed = true;
        set(fieldName, objects);
    }

    private void set(String fieldName, Object value) {
        Realm.set(Realm.field(object.getClass(), fieldName), object, value);
    }
}
