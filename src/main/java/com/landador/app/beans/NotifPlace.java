/*
 * Holds one place notification and is filled through its setters. Every field is public, and only
 * id, title, body, createdAt, image and place have getters, so avatarUrl and type are read
 * straight from the fields.
 */
package com.landador.app.beans;

/**
 * A notification a place sent to its followers. avatarUrl and image are the sender's picture;
 * type is the first category type of the place.
 */
public class NotifPlace {

    public String id;
    public String title;
    public String body;
    public String createdAt;
    /**
     * Set through setAvatarUrl but never read in this class.
     */
    public String avatarUrl;
    public String type;
    public Image image;
    /**
     * No setter exists for place, unlike the other fields.
     */
    public Place place;

    /**
     * Every field starts null until its setter runs.
     */
    public NotifPlace() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Never set by NotificationPlaceDeserializer, so it stays null.
     */
    public Place getPlace() {
        return place;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
