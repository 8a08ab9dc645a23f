/*
 * Declares two constants, GRANTED and REQUEST, in ordinal order.
 */
package com.landador.app.enums;

public enum WifiMode {
    GRANTED, REQUEST
}
