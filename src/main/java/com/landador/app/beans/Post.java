/*
 * Models a post stored in Realm and keyed by id: its text, a media string, its creation time, the
 * posting User and an Image. The getters and setters read and write the public fields directly.
 */
package com.landador.app.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * post data-bean
 */

public class Post extends RealmObject {
    /**
     * Realm allows one stored post per id.
     */
    @PrimaryKey
    public String id;

    public String text;
    public String media;
    public String createdAt;
    public User poster;
    public Image image;

    public Post() {
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public String getMedia() {
        return media;
    }

    public User getPoster() {
        return poster;
    }

    public String getText() {
        return text;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setPoster(User poster) {
        this.poster = poster;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Leaves media, createdAt and image null.
     */
    public Post(String id, String text, User poster) {
        this.id = id;
        this.text = text;
        this.poster = poster;
    }
}
