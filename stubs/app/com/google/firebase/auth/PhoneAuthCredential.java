/*
 * Stand-in for Firebase Auth's PhoneAuthCredential (firebase-auth not served; see FirebaseAuth):
 * a verification id with the SMS code the user typed, made by PhoneAuthProvider.getCredential.
 */
package com.google.firebase.auth;

/**
 * Lacks the getProvider of Firebase's AuthCredential subclass.
 */
public class PhoneAuthCredential {

    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
