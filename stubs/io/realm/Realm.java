// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A handle on the one process-wide store. Stored objects are plain model objects held here, one
 * Java instance per stored object (found again by class and primary key), so a query hands out
 * the stored objects themselves and setters called on them inside a transaction change the store.
 * Write transactions from any thread take one global re-entrant lock. After a commit, listeners
 * registered on the committing thread run at once, those of other threads on their Looper.
 * Closing a handle invalidates nothing. Nothing is written to disk: deleteRealm empties the store.
 */
public class Realm implements Closeable {

    private static final ReentrantLock WRITE = new ReentrantLock();
    /** Guards TABLES, KEYS and MANAGED. */
    private static final Object STORE = new Object();
    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    private static final Map<Class<?>, Map<Object, Object>> KEYS = new HashMap<>();
    private static final Set<Object> MANAGED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static volatile boolean initialized;
    private static volatile RealmConfiguration defaultConfiguration;
    /** Raised by every commit; results cache their rows per version. */
    static volatile long version;

    private int transactions;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static void init(Context context) {
        // The context is ignored here, unlike Realm, which keeps it to find the app's files
        // directory.
        initialized = true;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) throw new IllegalStateException("Call Realm.init(Context) first");
        return new Realm();
    }

    /** Empties the store and drops all listeners (Realm deletes the file of the configuration). */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORE) {
            TABLES.clear();
            KEYS.clear();
            MANAGED.clear();
        }
        LISTENERS.clear();
        version++;
        return true;
    }

    /** Releases the write lock if a transaction of this handle is still open. */
    @Override
    public void close() {
        while (transactions > 0) endTransaction();
    }

    /** Every handle always sees the latest commit. */
    public void refresh() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        // Re-entrant: a second beginTransaction on the same thread nests here, whereas Realm
        // throws IllegalStateException when the instance is already in a write transaction.
        WRITE.lock();
        transactions++;
    }

    public void commitTransaction() {
        if (transactions == 0) throw new IllegalStateException("No transaction is open");
        adoptUnmanaged();
        endTransaction();
    }

    /** Runs the transaction; if it throws, the lock is released and the error passed on (no rollback). */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            endTransaction();
            throw e;
        }
        commitTransaction();
    }

    private void endTransaction() {
        transactions--;
        version++;
        WRITE.unlock();
        if (!WRITE.isHeldByCurrentThread()) notifyListeners();
    }

    public <E extends RealmModel> E copyToRealm(E object, ImportFlag... flags) {
        // No open transaction is checked here, and a null object comes back as null; Realm throws
        // IllegalStateException outside a write transaction and IllegalArgumentException for null.
        return copy(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        return copy(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmModel object) {
        // Works outside a transaction here, whereas Realm throws IllegalStateException for
        // insertOrUpdate without one.
        copy(object, true, new IdentityHashMap<>());
    }

    /** Stores a new object built by the class's constructor (so with its defaults) and the given key. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field key = primaryKey(clazz);
        if (key == null) throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        E object = newInstance(clazz);
        set(key, object, primaryKeyValue);
        // Needs no open transaction here, unlike Realm, which throws IllegalStateException for
        // createObject outside a write transaction.
        return copy(object, false, new IdentityHashMap<>());
    }

    // ---- the store -------------------------------------------------------------------------

    static boolean isManaged(Object object) {
        synchronized (STORE) {
            return MANAGED.contains(object);
        }
    }

    static boolean writing() {
        return WRITE.isLocked();
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> all(Class<E> clazz) {
        synchronized (STORE) {
            List<Object> table = TABLES.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        }
    }

    /** Classes stored under the given simple name (the schema's class name). */
    static List<Object> all(String className) {
        List<Object> result = new ArrayList<>();
        synchronized (STORE) {
            for (Map.Entry<Class<?>, List<Object>> table : TABLES.entrySet()) {
                if (table.getKey().getSimpleName().equals(className)) result.addAll(table.getValue());
            }
        }
        return result;
    }

    /** Stores an unmanaged object the way a managed list or link takes it in (upsert by key). */
    static <E> E adopt(E object) {
        return copy(object, true, new IdentityHashMap<>());
    }

    /**
     * Copies an unmanaged graph into the store, cycles included. A class with a primary key
     * updates the object stored under that key (or fails without update); others are inserted.
     * Ignored fields of an object already stored keep their values.
     */
    @SuppressWarnings("unchecked")
    static <E> E copy(E source, boolean update, Map<Object, Object> copies) {
        if (!(source instanceof RealmModel) || isManaged(source)) return source;
        Object done = copies.get(source);
        if (done != null) return (E) done;
        Class<?> clazz = source.getClass();
        Field keyField = primaryKey(clazz);
        Object key = keyField == null ? null : get(keyField, source);
        E target;
        synchronized (STORE) {
            target = keyField == null ? null : (E) KEYS.computeIfAbsent(clazz, c -> new HashMap<>()).get(key);
        }
        if (target != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        boolean created = target == null;
        if (created) target = (E) newInstance(clazz);
        copies.put(source, target);
        for (Field field : fields(clazz)) {
            Object value = get(field, source);
            if (value instanceof RealmList || (value == null && field.getType() == RealmList.class)) {
                Object current = get(field, target);
                RealmList<Object> list = current instanceof RealmList ? (RealmList<Object>) current : new RealmList<>();
                List<Object> items = value == null ? new ArrayList<>() : new ArrayList<>((RealmList<Object>) value);
                list.items.clear();
                for (Object item : items) list.items.add(copy(item, update, copies));
                list.managed = true;
                value = list;
            } else if (value instanceof RealmModel) {
                value = copy(value, update, copies);
            }
            set(field, target, value);
        }
        if (created) {
            synchronized (STORE) {
                TABLES.computeIfAbsent(clazz, c -> new ArrayList<>()).add(target);
                if (keyField != null) KEYS.computeIfAbsent(clazz, c -> new HashMap<>()).put(key, target);
                MANAGED.add(target);
            }
        }
        return target;
    }

    /** Before a commit: unmanaged objects or lists that setters put on stored objects are stored too. */
    @SuppressWarnings("unchecked")
    private static void adoptUnmanaged() {
        List<Object> stored = new ArrayList<>();
        synchronized (STORE) {
            for (List<Object> table : TABLES.values()) stored.addAll(table);
        }
        for (Object object : stored) {
            for (Field field : fields(object.getClass())) {
                Object value = get(field, object);
                if (value instanceof RealmModel && !isManaged(value)) {
                    set(field, object, adopt(value));
                } else if (value instanceof RealmList && !((RealmList<?>) value).managed) {
                    RealmList<Object> list = (RealmList<Object>) value;
                    list.items.replaceAll(Realm::adopt);
                    list.managed = true;
                }
            }
        }
    }

    /** Takes the objects out of the store, out of every list holding them, and nulls links to them. */
    static void delete(Collection<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (STORE) {
            for (Object object : objects) {
                if (!MANAGED.remove(object)) continue;
                gone.add(object);
                TABLES.get(object.getClass()).remove(object);
                Field keyField = primaryKey(object.getClass());
                if (keyField != null) KEYS.get(object.getClass()).remove(get(keyField, object));
            }
            if (gone.isEmpty()) return;
            for (List<Object> table : TABLES.values()) {
                for (Object holder : table) {
                    for (Field field : fields(holder.getClass())) {
                        Object value = get(field, holder);
                        if (gone.contains(value)) set(field, holder, null);
                        else if (value instanceof RealmList) ((RealmList<?>) value).items.removeIf(gone::contains);
                    }
                }
            }
        }
    }

    // ---- listeners -------------------------------------------------------------------------

    private static final class Listener {
        final Object target;
        final RealmChangeListener<Object> callback;
        final Thread thread = Thread.currentThread();
        final Looper looper = Looper.myLooper();

        @SuppressWarnings("unchecked")
        Listener(Object target, RealmChangeListener<?> callback) {
            this.target = target;
            this.callback = (RealmChangeListener<Object>) callback;
        }
    }

    /**
     * Accepted on any thread; a thread without a Looper only gets calls from its own commits.
     * Realm instead throws IllegalStateException when a listener is added on a thread without a
     * Looper.
     */
    static void addListener(Object target, RealmChangeListener<?> callback) {
        LISTENERS.add(new Listener(target, callback));
    }

    /** A null callback removes all of the target's listeners. */
    static void removeListener(Object target, RealmChangeListener<?> callback) {
        LISTENERS.removeIf(l -> l.target == target && (callback == null || l.callback == callback));
    }

    private static void notifyListeners() {
        for (Listener listener : LISTENERS) {
            if (listener.target instanceof RealmModel && !isManaged(listener.target)) continue;
            Runnable call = () -> {
                if (LISTENERS.contains(listener)) listener.callback.onChange(listener.target);
            };
            // Every listener on a stored target runs after every commit, whether or not its target
            // changed, whereas Realm calls a listener only when its object or results changed.
            if (listener.thread == Thread.currentThread()) call.run();
            else if (listener.looper != null) new Handler(listener.looper).post(call);
        }
    }

    // ---- fields by reflection --------------------------------------------------------------

    /** The persisted fields: not static, transient or @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    result.add(field);
                }
            }
            return result;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }
}
