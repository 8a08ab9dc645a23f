/*
 * Stand-in for Firebase Auth's PhoneAuthProvider (firebase-auth not served; see FirebaseAuth).
 * verifyPhoneNumber "sends" a random 6-digit code to the number: there is no SMS service, so the
 * code is logged and kept here like the message the device would show (lastCodeSentTo reads it),
 * and onCodeSent gets a new verification id, on the main thread as Firebase calls it. A number
 * without digits fails the verification. getCredential pairs a verification id with a typed code;
 * only the code sent for that verification signs in (FirebaseAuth.signInWithCredential).
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Verification id -> {phone number, code sent}. */
    private static final Map<String, String[]> VERIFICATIONS = new HashMap<>();
    /** Digits of a phone number -> last code sent to it (the "SMS inbox"). */
    private static final Map<String, String> INBOX = new HashMap<>();

    /**
     * Always takes the code-sent path: onVerificationCompleted is never called, whereas Firebase
     * calls it on instant verification or SMS auto-retrieval.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        String digits = digitsOf(options.phoneNumber);
        // Only a number with no digits is refused here; Firebase also rejects numbers not in E.164
        // form.
        if (digits.isEmpty()) {
            FirebaseException error = new FirebaseException(
                    "The format of the phone number provided is incorrect: " + options.phoneNumber);
            // Failure comes as a plain FirebaseException, where Firebase uses
            // FirebaseAuthInvalidCredentialsException.
            mainThread.post(() -> options.callbacks.onVerificationFailed(error));
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        String verificationId = UUID.randomUUID().toString();
        synchronized (VERIFICATIONS) {
            VERIFICATIONS.put(verificationId, new String[]{options.phoneNumber, code});
            INBOX.put(digits, code);
        }
        Log.i(TAG, "SMS to " + options.phoneNumber + ": verification code " + code);
        mainThread.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        if (verificationId == null || verificationId.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a PhoneAuthCredential without a verification id");
        }
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a PhoneAuthCredential without an SMS code");
        }
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The last code "sent" by SMS to this number (compared by its digits), or null. */
    public static String lastCodeSentTo(String phoneNumber) {
        synchronized (VERIFICATIONS) {
            return INBOX.get(digitsOf(phoneNumber));
        }
    }

    /** The phone number the credential's verification was sent to, if its code is that one; else null. */
    static String verifiedPhoneNumber(PhoneAuthCredential credential) {
        synchronized (VERIFICATIONS) {
            String[] sent = VERIFICATIONS.get(credential.verificationId);
            if (sent == null || !sent[1].equals(credential.getSmsCode())) {
                return null;
            }
            return sent[0];
        }
    }

    static String digitsOf(String phoneNumber) {
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }
    }
}
