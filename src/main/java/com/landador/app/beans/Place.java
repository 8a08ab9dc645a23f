/*
 * Models a place as a Realm-stored record that can also pass between Android components as a
 * Parcelable. Android rebuilds a Place through CREATOR, which calls the Parcel constructor. That
 * constructor must read values in exactly the order writeToParcel writes them, because a Parcel
 * carries no field names. Only the name, contact and text strings, timestamps, owner, location,
 * wifi and three flags cross the Parcel; every other field keeps its Java default on the rebuilt
 * object. Apart from that, the getters and setters just read and write the public fields.
 */
package com.landador.app.beans;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * place data-bean
 */
public class Place extends RealmObject implements Parcelable{
    /**
     * A Realm list of plain strings; it is not parcelled, so it is null on a Place rebuilt from a
     * Parcel.
     */
    public RealmList<String> types;

    public Wifi wifi;
    public Location location;

    /**
     * Realm allows one stored place per id. The id is not parcelled, so a Place rebuilt from a
     * Parcel has a null id.
     */
    @PrimaryKey
    public String id;

    public String name;
    public String address;
    public String picture;
    public String category_key;
    public String email;
    public String website;
    public String phone;
    public String about;
    public String createdAt;
    public String updatedAt;
    public String owner;

    public boolean isBusiness;
    public boolean isPrivate;

    public ExternalLink externalLink;
    public Image image;

    public boolean isFollowing;

    /**
     * These counts, position and isWifiAvailable are not parcelled and read back as 0 or false on
     * a rebuilt Place.
     */
    public int postsCount;
    public int requestsCount;
    public int eventsCount;
    public int position;
    public boolean isWifiAvailable;

    public Place() {
    }

    public String getAbout() {
        return about;
    }

    public String getAddress() {
        return address;
    }

    public String getCategory_key() {
        return category_key;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getBusiness() {
        return isBusiness;
    }

    public String getEmail() {
        return email;
    }

    public int getEventsCount() {
        return eventsCount;
    }

    public ExternalLink getExternalLink() {
        return externalLink;
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public String getPhone() {
        return phone;
    }

    public String getPicture() {
        return picture;
    }

    public Boolean getPrivate() {
        return isPrivate;
    }

    public Boolean getFollowing() {
        return isFollowing;
    }

    public int getPostsCount() {
        return postsCount;
    }

    public int getRequestsCount() {
        return requestsCount;
    }

    public int getPosition() {
        return position;
    }

    public Boolean getWifiAvailable() {
        return isWifiAvailable;
    }

    public RealmList<String> getTypes() {
        return types;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getWebsite() {
        return website;
    }

    public Wifi getWifi() {
        return wifi;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCategory_key(String category_key) {
        this.category_key = category_key;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException; the same holds for
     * setPrivate, setFollowing and setWifiAvailable.
     */
    public void setBusiness(Boolean business) {
        isBusiness = business;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEventsCount(int eventsCount) {
        this.eventsCount = eventsCount;
    }

    public void setExternalLink(ExternalLink externalLink) {
        this.externalLink = externalLink;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public void setFollowing(Boolean following) {
        isFollowing = following;
    }

    public void setPostsCount(int postsCount) {
        this.postsCount = postsCount;
    }

    public void setRequestsCount(int requestsCount) {
        this.requestsCount = requestsCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setWifiAvailable(Boolean wifiAvailable) {
        isWifiAvailable = wifiAvailable;
    }

    public void setTypes(RealmList<String> types) {
        this.types = types;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setWifi(Wifi wifi) {
        this.wifi = wifi;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * Sets only name and address; every other field keeps its default of null, 0 or false.
     */
    public Place(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Reads three strings, then location and wifi, then seven more strings, then three flag bytes.
     * A field added to the Parcel must go at the same position here and in writeToParcel, or every
     * later value shifts into the wrong field.
     */
    public Place(Parcel in) {
        name = in.readString();
        address = in.readString();
        picture = in.readString();
        // The class loader lets the Parcel find the concrete class it recorded; a null written by
        // writeParcelable reads back as null.
        location = in.readParcelable(Location.class.getClassLoader());
        wifi = in.readParcelable(Wifi.class.getClassLoader());
        email = in.readString();
        website = in.readString();
        phone = in.readString();
        about = in.readString();
        owner = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        // Each flag takes one byte, and any nonzero byte reads as true, so the 1 or 0 that
        // writeToParcel writes maps back exactly.
        isBusiness = in.readByte() != 0;
        isPrivate = in.readByte() != 0;
        isFollowing = in.readByte() != 0;
    }
    /**
     * Android looks up this public static field to rebuild single Place objects and arrays of them
     * from a Parcel.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcelled data holds no file descriptors.
        return 0;
    }

    // same order as read in Place(Parcel)
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeString(picture);
        parcel.writeParcelable(location,flags);
        parcel.writeParcelable(wifi,flags);
        parcel.writeString(email);
        parcel.writeString(website);
        parcel.writeString(phone);
        parcel.writeString(about);
        parcel.writeString(owner);
        parcel.writeString(createdAt);
        parcel.writeString(updatedAt);
        parcel.writeByte((byte) (isBusiness ? 1 : 0));
        parcel.writeByte((byte) (isPrivate ? 1 : 0));
        parcel.writeByte((byte) (isFollowing ? 1 : 0));
    }
}
