/*
 * Realm-persisted category keyed by its int id, carrying a name, a background color string, a key,
 * a position and two separate selection flags.
 */
package com.landador.app.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject{

    /**
     * Realm requires id values to be unique among stored Category objects.
     */
    @PrimaryKey
    public int id;

    public String name;
    public String background_color;

    /**
     * isSelected and isChecked are independent, so setting one leaves the other unchanged.
     */
    public boolean isSelected;
    public boolean isChecked;

    public String key;

    public int position;

    /**
     * Realm needs a public no-argument constructor to build managed instances.
     */
    public Category() {

    }


    /**
     * Leaves key null, position at 0 and both flags false.
     */
    public Category(int id, String name, String background_color) {
        this.id = id;
        this.name = name;
        this.background_color = background_color;

    }

    public String getBackground_color() {
        return background_color;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

}
