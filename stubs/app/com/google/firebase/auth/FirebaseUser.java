/*
 * Stand-in for Firebase Auth's FirebaseUser (firebase-auth not served; see FirebaseAuth). A phone
 * user: its ID token is "firebase-id-token:" + uid, the form the backend stand-in accepts at
 * auth/login; updatePhoneNumber takes a credential checked like a sign-in and keeps the uid.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    final String uid;
    String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    /**
     * forceRefresh is ignored and the token is a fixed string, not a signed JWT as from Firebase.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("firebase-id-token:" + uid));
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return FirebaseAuth.getInstance().updatePhoneNumber(this, credential);
    }
}
