/*
 * Data holder for one campaign of a place. Every field is public, so it is filled either through
 * the setters or directly.
 */
package com.landador.app.beans;

/**
 * A campaign (flash message) of a place. picture is the plain URL fallback of image.
 */
public class Campaign {

    public String id;
    public String title;
    public String body;
    public String createdAt;
    /**
     * Has a setter but no getter, so readers use the field directly or getImage.
     */
    public String picture;
    public Image image;
    /**
     * A plain reference; nothing here ties it to id or to any other field.
     */
    public Place place;

    /**
     * All fields stay null until set.
     */
    public Campaign() {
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

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setPlace(Place place) {
        this.place = place;
    }
}
