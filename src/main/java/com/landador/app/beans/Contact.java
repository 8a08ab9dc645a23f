/*
 * Pairs a name with a number. equals and hashCode use exactly these two fields and tolerate nulls
 * through Objects.
 */
package com.landador.app.beans;

import java.util.Objects;

/**
 * A phone contact: display name and number as read from the address book. Two contacts with the
 * same name and number are equal, so a HashSet keeps one of them.
 */
public class Contact {

    public String name;
    public String number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and it lets subclasses compare equal to a Contact.
        if (!(o instanceof Contact)) return false;
        Contact contact = (Contact) o;
        // Objects.equals treats two nulls as equal, so two contacts with the same name and null
        // numbers match.
        return Objects.equals(name, contact.name) && Objects.equals(number, contact.number);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal contacts always land in the
        // same bucket.
        return Objects.hash(name, number);
    }
}
