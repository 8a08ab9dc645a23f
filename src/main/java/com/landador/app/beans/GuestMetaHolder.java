/*
 * Pairs a list of guest id Strings with the APIResponseMeta that came with it, in the same shape
 * as APIResponsePage but fixed to String ids.
 */
package com.landador.app.beans;

import java.util.List;

public class GuestMetaHolder {

    public List<String> idGuests;
    public APIResponseMeta meta;

    public GuestMetaHolder(List<String> idGuests, APIResponseMeta meta) {
        this.idGuests = idGuests;
        this.meta = meta;
    }

    /**
     * Leaves both fields null.
     */
    public GuestMetaHolder() {
    }

    public List<String> getIdGuests() {
        return idGuests;
    }

    public APIResponseMeta getMeta() {
        return meta;
    }

    public void setIdGuests(List<String> idGuests) {
        this.idGuests = idGuests;
    }

    public void setMeta(APIResponseMeta meta) {
        this.meta = meta;
    }
}
