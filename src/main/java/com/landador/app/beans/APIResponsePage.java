/*
 * Pairs one page of T objects with the APIResponseMeta that came with it, exposed as public fields
 * and as plain accessors.
 */
package com.landador.app.beans;

import java.util.List;

public class APIResponsePage<T> {

    public List<T> objects;
    public APIResponseMeta meta;

    /**
     * Keeps the caller's list reference as it is, not a copy.
     */
    public APIResponsePage(List<T> list, APIResponseMeta meta) {
        this.objects = list;
        this.meta = meta;
    }

    public APIResponseMeta getMeta() {
        return meta;
    }

    public List<T> getObjects() {
        return objects;
    }

    public void setMeta(APIResponseMeta meta) {
        this.meta = meta;
    }

    public void setObjects(List<T> objects) {
        this.objects = objects;
    }
}
