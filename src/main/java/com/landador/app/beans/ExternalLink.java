/*
 * Realm-stored pair of delivery and menu Strings, keyed by a String id.
 */
package com.landador.app.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ExternalLink extends RealmObject {

    @PrimaryKey
    public String id;

    public String delivery;
    public String menu;

    /**
     * Does not set id, so the primary key stays null until setId assigns it.
     */
    public ExternalLink(String delivery, String menu) {
        this.delivery = delivery;
        this.menu = menu;
    }

    /**
     * Realm uses this no-argument form to build instances.
     */
    public ExternalLink() {
    }

    public String getDelivery() {
        return delivery;
    }

    public String getId() {
        return id;
    }

    public String getMenu() {
        return menu;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }
}
