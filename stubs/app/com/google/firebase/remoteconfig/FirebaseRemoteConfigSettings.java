/*
 * Stand-in for Firebase Remote Config's settings (firebase-config not served; see
 * FirebaseRemoteConfig). The app builds them with no setting changed.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    FirebaseRemoteConfigSettings() {
    }

    /**
     * Has no setters, unlike Firebase's builder with fetch interval and fetch timeout.
     */
    public static class Builder {
        public Builder() {
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
