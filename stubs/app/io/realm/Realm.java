/*
 * Stand-in for Realm (io.realm:realm-android-library is served, but its native library does not
 * load on a JVM and its model classes need Realm's bytecode plugin). One in-memory default Realm,
 * with the members the app calls:
 * - stored objects are kept per class in insertion order; the objects that queries return are the
 *   stored ones themselves, so a setter called on them changes what is stored (as on Realm's
 *   managed objects);
 * - copyToRealmOrUpdate copies an unmanaged object in (linked objects and lists too), or, when an
 *   object with the same @PrimaryKey is stored, overwrites that one's fields; it returns the stored one;
 * - createOrUpdateAllFromJson does the same from JSON objects, field by field from their keys
 *   (keys with no field of that name are skipped), leaving the fields of a stored object that the
 *   JSON does not name unchanged;
 * - beginTransaction takes a snapshot of everything stored; commitTransaction keeps the changes;
 *   cancelTransaction puts back the stored objects and every field value as they were at
 *   beginTransaction.
 * Writes are not refused outside a transaction.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    /**
     * One instance shared by all threads with no Realm.init needed; Realm instances are confined
     * to their thread and getDefaultInstance throws before Realm.init.
     */
    private static final Realm DEFAULT = new Realm();

    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, List<Field>> fieldsByClass = new HashMap<>();

    /** Snapshot taken by beginTransaction: the tables, and each stored object's field values. */
    private Map<Class<?>, List<RealmObject>> tablesAtBegin;
    private Map<RealmObject, Object[]> valuesAtBegin;

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    /**
     * Calling this again inside a transaction just replaces the snapshot, where Realm throws
     * IllegalStateException for a nested write transaction.
     */
    public synchronized void beginTransaction() {
        tablesAtBegin = new LinkedHashMap<>();
        valuesAtBegin = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            tablesAtBegin.put(table.getKey(), new ArrayList<>(table.getValue()));
            List<Field> fields = fields(table.getKey());
            for (RealmObject object : table.getValue()) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    Object value = read(fields.get(i), object);
                    values[i] = value instanceof RealmList ? new ListState((RealmList<?>) value) : value;
                }
                valuesAtBegin.put(object, values);
            }
        }
    }

    /**
     * Outside a transaction this does nothing, where Realm throws IllegalStateException.
     */
    public synchronized void commitTransaction() {
        tablesAtBegin = null;
        valuesAtBegin = null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void cancelTransaction() {
        if (tablesAtBegin == null) {
            return;
        }
        tables.clear();
        tables.putAll(tablesAtBegin);
        for (Map.Entry<RealmObject, Object[]> entry : valuesAtBegin.entrySet()) {
            List<Field> fields = fields(entry.getKey().getClass());
            Object[] values = entry.getValue();
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                if (value instanceof ListState) {
                    ListState state = (ListState) value;
                    state.list.clear();
                    ((RealmList) state.list).addAll(state.items);
                    value = state.list;
                }
                write(fields.get(i), entry.getKey(), value);
            }
        }
        tablesAtBegin = null;
        valuesAtBegin = null;
    }

    /**
     * Objects returned earlier stay readable afterwards, whereas Realm makes deleted objects
     * invalid and throws on access.
     */
    public synchronized void deleteAll() {
        tables.clear();
    }

    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copyOrUpdate(object, new IdentityHashMap<>());
    }

    public synchronized <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.getJSONObject(i);
            Field primaryKey = primaryKey(clazz);
            E target = null;
            if (primaryKey != null && item.has(primaryKey.getName())) {
                target = find(clazz, primaryKey, fromJson(item, primaryKey));
            }
            if (target == null) {
                target = newInstance(clazz);
                table(clazz).add(target);
            }
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                Field field = field(clazz, keys.next());
                if (field != null) {
                    write(field, target, fromJson(item, field));
                }
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** The stored objects of clazz whose fields equal the conditions' values, sorted by sortField if given. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> select(Class<E> clazz, List<Object[]> conditions, String sortField) {
        // A plain list built once, whereas Realm's query results are live and follow later writes.
        List<E> found = new ArrayList<>();
        for (RealmObject object : table(clazz)) {
            boolean matches = true;
            for (Object[] condition : conditions) {
                Field field = field(clazz, (String) condition[0]);
                if (field == null) {
                    throw new IllegalArgumentException("Invalid field name: '" + condition[0] + "' in " + clazz.getSimpleName());
                }
                if (!sameValue(read(field, object), condition[1])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                found.add((E) object);
            }
        }
        if (sortField != null) {
            Field field = field(clazz, sortField);
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: '" + sortField + "' in " + clazz.getSimpleName());
            }
            found.sort(Comparator.comparing(object -> (Comparable<Object>) read(field, object),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return found;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <E extends RealmObject> E copyOrUpdate(E object, Map<RealmObject, RealmObject> copied) {
        if (copied.containsKey(object)) {
            return (E) copied.get(object);
        }
        Class<E> clazz = (Class<E>) object.getClass();
        List<RealmObject> table = table(clazz);
        for (RealmObject stored : table) {
            if (stored == object) {
                return object;
            }
        }
        Field primaryKey = primaryKey(clazz);
        E target = primaryKey == null ? null : find(clazz, primaryKey, read(primaryKey, object));
        if (target == null) {
            target = newInstance(clazz);
            table.add(target);
        }
        copied.put(object, target);
        for (Field field : fields(clazz)) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = copyOrUpdate((RealmObject) value, copied);
            } else if (value instanceof RealmList) {
                RealmList copy = new RealmList();
                for (Object item : (RealmList<?>) value) {
                    copy.add(item instanceof RealmObject ? copyOrUpdate((RealmObject) item, copied) : item);
                }
                value = copy;
            }
            write(field, target, value);
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E find(Class<E> clazz, Field primaryKey, Object key) {
        for (RealmObject stored : table(clazz)) {
            if (sameValue(read(primaryKey, stored), key)) {
                return (E) stored;
            }
        }
        return null;
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static boolean sameValue(Object stored, Object wanted) {
        // Numbers compare by longValue, so a double condition 1.5 matches a stored 1.2 (both give
        // 1); Realm compares doubles exactly.
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).longValue() == ((Number) wanted).longValue();
        }
        return Objects.equals(stored, wanted);
    }

    /** The value of item's key for field, as that field's type. */
    private static Object fromJson(JSONObject item, Field field) throws JSONException {
        String key = field.getName();
        Class<?> type = field.getType();
        if (item.isNull(key) && !type.isPrimitive()) {
            return null;
        }
        if (type == String.class) return item.getString(key);
        if (type == int.class || type == Integer.class) return item.getInt(key);
        if (type == long.class || type == Long.class) return item.getLong(key);
        if (type == double.class || type == Double.class) return item.getDouble(key);
        if (type == float.class || type == Float.class) return (float) item.getDouble(key);
        if (type == boolean.class || type == Boolean.class) return item.getBoolean(key);
        throw new IllegalArgumentException("Field '" + key + "' of type " + type.getSimpleName() + " is not read from JSON");
    }

    private Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /** The instance fields of a stored class, up to RealmObject. */
    private List<Field> fields(Class<?> clazz) {
        List<Field> fields = fieldsByClass.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            // Every non-static field counts, including ones marked @Ignore, which Realm leaves out
            // of the schema.
            for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            fieldsByClass.put(clazz, fields);
        }
        return fields;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A list field's list and its items at beginTransaction. */
    private static final class ListState {
        final RealmList<?> list;
        final List<Object> items;

        ListState(RealmList<?> list) {
            this.list = list;
            this.items = new ArrayList<>(list);
        }
    }
}
