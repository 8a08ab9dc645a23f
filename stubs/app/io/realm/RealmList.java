/*
 * Stand-in for Realm's RealmList (Realm's native library does not load on a JVM; see
 * io.realm.Realm). A list field of a stored bean: a plain java.util list, so Gson fills and writes it
 * like any list.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    public E first() {
        return get(0);
    }
}
