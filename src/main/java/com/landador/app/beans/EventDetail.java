/*
 * Bundles one Event with its list of Post objects; both the constructors and the setters store the
 * references directly.
 */
package com.landador.app.beans;

import java.util.List;

public class EventDetail {

    public Event event;
    public List<Post> posts;

    public EventDetail(Event event, List<Post> posts) {
        this.event = event;
        this.posts = posts;
    }

    /**
     * Leaves event and posts null until they are set.
     */
    public EventDetail() {
    }

    public Event getEvent() {
        return event;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }
}
