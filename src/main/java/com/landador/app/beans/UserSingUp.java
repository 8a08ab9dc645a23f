/*
 * Stores a User together with a token string as one Realm object. Realm needs the public
 * no-argument constructor; the two-argument one sets both fields in one step.
 */
package com.landador.app.beans;

import io.realm.RealmObject;

public class UserSingUp extends RealmObject {
    public User user;
    public String token;

    public UserSingUp() {
    }



    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public UserSingUp(User user,String token){
        this.user = user;
        this.token = token;
    }

}
