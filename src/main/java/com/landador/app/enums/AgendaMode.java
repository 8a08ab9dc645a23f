/*
 * Two agenda list modes, passed as the "agendaType" fragment argument.
 */
package com.landador.app.enums;

public enum AgendaMode {
    INVITED, GOING
}
