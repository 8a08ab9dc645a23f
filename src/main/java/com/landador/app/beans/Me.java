/*
 * Gson target for the user profile with a nested plan limit; only id and limits have getters.
 */
package com.landador.app.beans;

/**
 * The signed-in user as "GET me" returns it, read by Gson (field names are the JSON keys).
 */
public class Me {

    public String id;
    public String username;
    public String phone;
    public String email;
    public String avatarUrl;
    public boolean onboarded;
    /**
     * Null when the reply has no limits object; toString then prints null instead of failing.
     */
    public Limits limits;

    /**
     * What the user's plan allows: places is the number of places the user may own.
     */
    public static class Limits {
        public int places;

        public int getPlaces() {
            return places;
        }
    }

    public String getId() {
        return id;
    }

    public Limits getLimits() {
        return limits;
    }

    @Override
    public String toString() {
        // avatarUrl and the limits object itself are left out; only limits.places is printed.
        return "Me{id=" + id + ", username=" + username + ", phone=" + phone + ", email=" + email
                + ", onboarded=" + onboarded + ", places=" + (limits == null ? null : limits.places) + "}";
    }
}
