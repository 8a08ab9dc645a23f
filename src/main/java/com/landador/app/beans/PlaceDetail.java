/*
 * Pairs one place with a list of posts in a plain holder; the getter returns the same list object
 * that was set, so later changes to that list show through.
 */
package com.landador.app.beans;

import java.util.List;

/**
 * place detail data-bean
 */

public class PlaceDetail {
    public Place place;
    public List<Post> posts;

    public PlaceDetail() {
    }

    public Place getPlace() {
        return place;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }

    public PlaceDetail(Place place, List<Post> posts) {
        this.place = place;
        this.posts = posts;
    }
}
