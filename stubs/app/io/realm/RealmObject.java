/*
 * Stand-in for Realm's RealmObject (Realm's native library does not load on a JVM and its model
 * classes need Realm's bytecode plugin; see io.realm.Realm). The base of the app's stored beans; it
 * adds no state, so Gson reads and writes the beans as plain objects.
 */
package io.realm;

public abstract class RealmObject {
}
