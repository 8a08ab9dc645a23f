/*
 * Stand-in for Realm's RealmResults (Realm's native library does not load on a JVM; see
 * io.realm.Realm). Live like Realm's: every read runs the query again, so it always shows the
 * stored objects that match now, in insertion order or sorted ascending by one field.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Object[]> conditions;
    private final String sortField;

    RealmResults(Realm realm, Class<E> clazz, List<Object[]> conditions, String sortField) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortField = sortField;
    }

    @Override
    public E get(int index) {
        return realm.select(clazz, conditions, sortField).get(index);
    }

    @Override
    public int size() {
        return realm.select(clazz, conditions, sortField).size();
    }

    public E last() {
        List<E> found = realm.select(clazz, conditions, sortField);
        if (found.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return found.get(found.size() - 1);
    }

    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(realm, clazz, conditions, fieldName);
    }
}
