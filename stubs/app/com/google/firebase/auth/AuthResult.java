/*
 * Stand-in for Firebase Auth's AuthResult (firebase-auth not served; see FirebaseAuth): the result
 * of signInWithCredential, holding the signed-in user.
 */
package com.google.firebase.auth;

/**
 * Firebase's AuthResult is an interface, not a class.
 */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
