/*
 * Groups a list of user contacts under a title in a plain holder; the getters return the stored
 * list and title exactly as they were set.
 */
package com.landador.app.beans;

import java.util.List;

/**
 * section data-bean
 */

public class Section {
    public String title;
    public List<UserContact> contacts;

    public Section() {
    }

    public List<UserContact> getContacts() {
        return contacts;
    }

    public String getTitle() {
        return title;
    }

    public void setContacts(List<UserContact> contacts) {
        this.contacts = contacts;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Section(String title, List<UserContact> contacts) {
        this.title = title;
        this.contacts = contacts;
    }
}
