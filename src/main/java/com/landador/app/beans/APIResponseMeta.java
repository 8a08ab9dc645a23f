/*
 * Carries the page count that Gson fills from the meta object of a list reply.
 */
package com.landador.app.beans;

/**
 * The "meta" object of a paged list, read by Gson (field names are the JSON keys).
 */
public class APIResponseMeta {

    /**
     * Number of pages of the list (0 when it is empty, or when the reply has no meta).
     */
    public int pageCount;

    /**
     * Empty constructor; pageCount stays 0 until Gson sets it.
     */
    public APIResponseMeta() {
    }

    public int getPageCount() {
        return pageCount;
    }
}
