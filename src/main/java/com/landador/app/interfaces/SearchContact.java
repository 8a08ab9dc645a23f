/*
 * Callback that hands a single contact string to its implementer.
 */
package com.landador.app.interfaces;

public interface SearchContact {
    void valueContact(String contact);
}
