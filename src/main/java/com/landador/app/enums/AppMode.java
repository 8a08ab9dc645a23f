/*
 * Five constants, each named after a fragment screen, in ordinal order.
 */
package com.landador.app.enums;

public enum AppMode {
    MAPPLACESFRAGMENT, PROFILEFRAGMENT, MESSAGESFRAGMENT, PLACESHOLDERFRAGMENT, CAMPAIGNSLISTFRAGMENT
}
