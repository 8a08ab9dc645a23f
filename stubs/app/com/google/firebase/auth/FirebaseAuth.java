/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no registry here serves and
 * whose sign-in needs Google's servers. Phone sign-in only, as the app uses it: a credential made
 * from the code PhoneAuthProvider "sent" for a verification signs in the user of that phone number
 * (uid "uid" + the digits of the number, created on first sign-in); any other code fails the Task.
 * The signed-in user is kept until signOut(). Tasks are the served play-services-tasks ones, so
 * their listeners run on the main thread.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Users by the digits of their phone number. */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.uid;
    }

    /**
     * Only clears the user; no auth state listeners are notified, unlike Firebase.
     */
    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * The Task is already complete when returned, whereas Firebase's completes after a server
     * round trip.
     */
    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verifiedPhoneNumber(credential);
        if (phoneNumber == null) {
            // A plain FirebaseException, where Firebase fails with its subclass
            // FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(new FirebaseException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        String digits = PhoneAuthProvider.digitsOf(phoneNumber);
        FirebaseUser user = users.get(digits);
        if (user == null) {
            user = new FirebaseUser("uid" + digits, phoneNumber);
            users.put(digits, user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    synchronized Task<Void> updatePhoneNumber(FirebaseUser user, PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verifiedPhoneNumber(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        users.remove(PhoneAuthProvider.digitsOf(user.phoneNumber));
        user.phoneNumber = phoneNumber;
        users.put(PhoneAuthProvider.digitsOf(phoneNumber), user);
        return Tasks.forResult(null);
    }
}
