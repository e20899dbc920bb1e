// In-memory stand-in for Realm's Android library (io.realm), whose native core can't load on a desktop JVM.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Conditions on the objects of one class, or on the elements of one list. Conditions are joined
 * by AND unless or() stands between them; beginGroup/endGroup bracket, not() negates the next
 * condition or group. A field name may be a link path ("parentCategory.id"); through a list
 * ("categories.id") a condition holds when it holds for any element.
 */
public class RealmQuery<E> {

    private final Class<E> clazz;
    private final List<E> list;
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean negateNext;
    private String sortField;
    private Sort sortOrder;

    /** Alternatives (OR) of conjunctions (AND). */
    private static final class Group {
        final boolean negated;
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }

        boolean test(Object object) {
            boolean result = alternatives.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(object)));
            return result != negated;
        }
    }

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        this.list = null;
        groups.push(new Group(false));
    }

    RealmQuery(RealmList<E> list) {
        this.clazz = null;
        this.list = list;
        groups.push(new Group(false));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return compare(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return compare(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return compare(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return compare(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return compare(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return compare(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return compare(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> allowed = Arrays.asList(values);
        // An empty array makes the condition match nothing here, while Realm throws
        // IllegalArgumentException for empty values.
        return condition(fieldName, allowed::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return condition(fieldName, v -> v instanceof String && ((String) v).startsWith(value));
    }

    /** A null field never contains anything. */
    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v instanceof String && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : ((String) v).contains(value)));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        return add(group::test);
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    /** Stable: objects with equal values keep their stored order. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        if (clazz != null) Realm.field(clazz, fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The first match, or null when none. */
    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> evaluate() {
        List<E> rows = list != null ? new ArrayList<>(list) : Realm.all(clazz);
        Group root = groups.peekLast();
        rows.removeIf(object -> !root.test(object));
        if (sortField != null) {
            Comparator<E> order = (a, b) -> {
                Object x = first(a, sortField), y = first(b, sortField);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
            };
            rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return rows;
    }

    private RealmQuery<E> compare(String fieldName, Object value, IntPredicate test) {
        return condition(fieldName, v -> v != null && test.test(compare(v, value)));
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private RealmQuery<E> condition(String path, Predicate<Object> test) {
        String[] names = path.split("\\.");
        // Only the first path segment is checked, and only on class queries, with no check of the
        // value's type; Realm rejects an unknown field anywhere on the path, or a mismatched type,
        // when the condition is added, while here a bad later segment fails only when the query is
        // evaluated.
        if (clazz != null) Realm.field(clazz, names[0]);
        return add(object -> {
            List<Object> values = new ArrayList<>();
            collect(object, names, 0, values);
            return values.stream().anyMatch(test);
        });
    }

    private RealmQuery<E> add(Predicate<Object> predicate) {
        if (negateNext) {
            predicate = predicate.negate();
            negateNext = false;
        }
        List<List<Predicate<Object>>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(predicate);
        return this;
    }

    /** The values at the end of the path; a list on the way contributes each element. */
    private static void collect(Object object, String[] names, int index, List<Object> values) {
        if (index == names.length) {
            values.add(object);
        } else if (object instanceof RealmList) {
            for (Object element : new ArrayList<>((RealmList<?>) object)) collect(element, names, index, values);
        } else if (object != null) {
            collect(Realm.get(Realm.field(object.getClass(), names[index]), object), names, index + 1, values);
        }
    }

    private static Object first(Object object, String path) {
        List<Object> values = new ArrayList<>();
        collect(object, path.split("\\."), 0, values);
        return values.isEmpty() ? null : values.get(0);
    }
}
