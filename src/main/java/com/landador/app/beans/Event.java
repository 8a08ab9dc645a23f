/*
 * Event record that keeps identity, timing, venue, media and attendance data as plain fields.
 * Dates and timestamps stay as raw Strings, with no parsing or checks. The two flags are primitive
 * booleans, but their accessors use boxed Boolean.
 */
package com.landador.app.beans;

public class Event {

    public String id;
    public String createdAt;
    public String updatedAt;

    public String creator;
    public Place place;

    public String name;
    public String startDate;
    public String endDate;

    public String about;
    public String picture;
    public Image image;

    /**
     * isGoing and isPrivate are primitive, so they default to false and can never be null.
     */
    public boolean isGoing;
    public boolean isPrivate;

    public int postsCount;
    public int invitedUsers;

    /**
     * status is a free String, and nothing here restricts its values.
     */
    public String status;

    /**
     * The no-argument form leaves every reference field null, both counts at 0 and both flags
     * false.
     */
    public Event() {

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

    /**
     * Autoboxes the primitive flag, so the result is never null.
     */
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

    public int getPostsCount() {
        return postsCount;
    }

    public Boolean getPrivate() {
        return isPrivate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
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
     * Unboxes the argument into the primitive field, so passing null throws NullPointerException.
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

    public void setPostsCount(int postsCount) {
        this.postsCount = postsCount;
    }

    /**
     * Unboxes the same way as setGoing, so a null argument throws NullPointerException.
     */
    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Sets only id, creator, place, name, endDate and isPrivate. startDate, about, picture, image,
     * status and both timestamps stay null, and both counts stay 0. A null isPrivate throws
     * NullPointerException on unboxing.
     */
    public Event(String id, String creator, Place place, String name, String endDate, Boolean isPrivate) {
        this.id = id;
        this.creator = creator;
        this.place = place;
        this.name = name;
        this.endDate = endDate;
        this.isPrivate = isPrivate;
    }


}
