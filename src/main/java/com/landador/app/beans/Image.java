/*
 * Realm-stored image with a String id key, a url and a linked Metadata object.
 */
package com.landador.app.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class  Image extends RealmObject {

    @PrimaryKey
    public String id;

    public String url;
    /**
     * Metadata is itself a RealmObject, so this field is stored as a link to a Metadata record.
     */
    public Metadata metadata;

    /**
     * Sets only url and metadata and leaves id null.
     */
    public Image(String url, Metadata metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public Image() {

    }

    public String getId() {
        return id;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public String getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
