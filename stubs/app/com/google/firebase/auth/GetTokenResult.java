/*
 * Stand-in for Firebase Auth's GetTokenResult (firebase-auth not served; see FirebaseAuth): the
 * result of FirebaseUser.getIdToken, holding the ID token.
 */
package com.google.firebase.auth;

/**
 * Holds only the token; Firebase's class also gives claims and expiry times.
 */
public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
