/*
 * Invitation data shaped like Event, with venue, dates, media, flags, timestamps and an invite
 * count, but with no post count or status. It can also be rebuilt from an android Parcel through a
 * constructor that reads a fixed sequence of values. The boolean flags are primitive, while their
 * accessors take and return boxed Boolean.
 */
package com.landador.app.beans;

import android.os.Parcel;

public class Invitation {

    public String id;
    public String creator;
    public Place place;

    public String name;
    public String startDate;
    public String endDate;

    public String about;
    public String picture;
    public Image image;

    public boolean isGoing;
    public boolean isPrivate;

    public String createdAt;
    public String updatedAt;

    public int invitedUsers;

    public Invitation() {

    }

    public String getAbout() {
        return about;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCreator() {
        return creator;
    }

    public String getEndDate() {
        return endDate;
    }

    public Boolean getGoing() {
        return isGoing;
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public int getInvitedUsers() {
        return invitedUsers;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public Place getPlace() {
        return place;
    }

    public Boolean getPrivate() {
        return isPrivate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Unboxes into the primitive field, so a null argument throws NullPointerException; setPrivate
     * and the six-argument constructor behave the same way.
     */
    public void setGoing(Boolean going) {
        isGoing = going;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setInvitedUsers(int invitedUsers) {
        this.invitedUsers = invitedUsers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }



    public Invitation(String id, String creator, Place place, String name, String endDate, Boolean isPrivate) {
        this.id = id;
        this.creator = creator;
        this.place = place;
        this.name = name;
        this.endDate = endDate;
        this.isPrivate = isPrivate;
    }

    /**
     * Reads values in a fixed order: id, creator, place, name, endDate, the private flag,
     * startDate, picture, about, createdAt, updatedAt. The Parcel must hold them in exactly this
     * order and with these types. isGoing, image and invitedUsers are not read and keep their
     * defaults.
     */
    public Invitation(Parcel in) {
        id = in.readString();
        creator = in.readString();
        // Passes Place's class loader so that readParcelable can recreate the Place object.
        place = in.readParcelable(Place.class.getClassLoader());
        name = in.readString();
        endDate = in.readString();
        // Reads the private flag as one byte, and any nonzero value becomes true; for example, 1
        // gives true and 0 gives false.
        isPrivate = in.readByte() != 0;
        startDate = in.readString();
        picture = in.readString();
        about = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
    }


}
