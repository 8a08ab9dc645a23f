/*
 * A plain data holder for one inbox entry. Every field is public, and each getter and setter reads
 * or writes it directly, with no checks or copying, so code may use either form. The no-argument
 * constructor leaves every reference null and clicked false until a deserializer or caller fills
 * them.
 */
package com.landador.app.beans;

/**
 * An entry of the user's notification inbox. body is a string resource key (dots for
 * underscores) formatted with args; place, event and friend are the ids a tap opens.
 */
public class Notification {

    public String id;
    public String body;
    public String createdAt;
    public String event;
    public String place;
    public String friend;
    public String type;
    /**
     * setArgs and getArgs store and return the array by reference, so a change made to it through
     * one is seen through the other.
     */
    public String[] args;
    /**
     * Starts false; only setClicked or a direct field write changes it.
     */
    public boolean clicked;
    public Image image;
    public Picture picture;

    public Notification() {
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEvent() {
        return event;
    }

    public String getPlace() {
        return place;
    }

    public String getFriend() {
        return friend;
    }

    public String getType() {
        return type;
    }

    public String[] getArgs() {
        return args;
    }

    public boolean isClicked() {
        return clicked;
    }

    public Image getImage() {
        return image;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }
}
