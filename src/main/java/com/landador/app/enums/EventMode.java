/*
 * Same constants as AgendaMode, but a separate, non-interchangeable type.
 */
package com.landador.app.enums;

public enum EventMode {
    INVITED, GOING
}
