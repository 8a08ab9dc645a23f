/*
 * Realm-stored record referenced by Image, keyed by a String id, with contrast, dominant and name
 * Strings and an int ratio.
 */
package com.landador.app.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Metadata extends RealmObject{

    @PrimaryKey
    public String id;

    public String contrast;
    public String dominant;
    public String name;

    /**
     * ratio is an int and defaults to 0 when it is not set.
     */
    public int ratio;

    /**
     * Sets all five fields, including the id, which the Image and ExternalLink constructors leave
     * null.
     */
    public Metadata(String id, String contrast, String dominant, String name, int ratio) {
        this.id = id;
        this.contrast = contrast;
        this.dominant = dominant;
        this.name = name;
        this.ratio = ratio;
    }

    public String getContrast() {
        return contrast;
    }

    public String getDominant() {
        return dominant;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRatio() {
        return ratio;
    }

    public void setContrast(String contrast) {
        this.contrast = contrast;
    }

    public void setDominant(String dominant) {
        this.dominant = dominant;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    /**
     * Realm uses this no-argument form; it leaves the id null and ratio at 0.
     */
    public Metadata() {

    }

}
