/*
 * Callback with one method, toMapFilters, taking no arguments and returning nothing.
 */
package com.landador.app.interfaces;

public interface SendFiltersToMap {
    void toMapFilters();
}
