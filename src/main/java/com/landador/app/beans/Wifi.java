/*
 * Realm entity keyed by id that holds a network name and password, and that can also travel
 * through an Android Parcel. The parcel form carries only name and password, written and read in
 * the same fixed order.
 */
package com.landador.app.beans;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Wifi extends RealmObject implements Parcelable {

    /**
     * Creator is used raw, so createFromParcel and newArray return Object and Object[] and callers
     * must cast to Wifi.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel parcel) {
            return new Wifi(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return new Wifi[size];
        }
    };

    @PrimaryKey
    public String id;
    public String name;
    public String password;


    /**
     * The password comes first and the name second, the reverse of the field order.
     */
    public Wifi(String password,String name){
        this.name = name;
        this.password = password;
    }

    public Wifi() {

    }

    /**
     * Reads the strings in the order writeToParcel writes them, name then password; changing one
     * order without the other swaps the two values.
     */
    public Wifi(Parcel parcel) {
        this.name = parcel.readString();
        this.password = parcel.readString();
    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(password);
    }
}
