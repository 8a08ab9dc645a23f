/*
 * Realm-stored coordinate pair kept as lat and lng Strings and keyed by a String id. It is also
 * Parcelable, so it can travel in android Parcels. writeToParcel and the Parcel constructor use
 * the same order, lat then lng.
 */
package com.landador.app.beans;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Location extends RealmObject implements Parcelable{


    @PrimaryKey
    public String id;

    public String lat;
    public String lng;

    public Location() {

    }

    public Location(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public String getId() {
        return id;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes lat then lng, the same order in which the Parcel constructor reads them back; id is
     * not part of the parceled data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lat);
        dest.writeString(lng);

    }

    /**
     * Raw Creator that Parcelable uses to rebuild Location objects and typed Location arrays from
     * a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Location[size];
        }
    };

    public Location(Parcel in) {
        lat = in.readString();
        lng = in.readString();
    }


}
