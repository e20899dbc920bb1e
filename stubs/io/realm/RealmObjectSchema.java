// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

/**
 * One stored class in a migration. Its fields come from the Java model class, so adding fields
 * or keys changes nothing here; transform runs on every stored object of the class.
 */
public class RealmObjectSchema {

    private final String className;

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // Returns this without checks; Realm throws IllegalArgumentException when the field
        // already exists.
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Object object : Realm.all(className)) function.apply(new DynamicRealmObject(object));
        return this;
    }
}
