/*
 * Stand-in for Realm's @PrimaryKey (Realm's native library does not load on a JVM; see
 * io.realm.Realm). Marks the field that copyToRealmOrUpdate / createOrUpdateAllFromJson match
 * stored objects by.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
