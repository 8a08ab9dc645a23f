/*
 * Callback that hands a single friend string to its implementer.
 */
package com.landador.app.interfaces;

public interface SearchFriend {
    void valueFriend(String friend);
}
