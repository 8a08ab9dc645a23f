/*
 * Holds a token, a refresh token and an onboarded flag, which can be set through either
 * constructor, the public fields or the setters.
 */
package com.landador.app.beans;

public class ApplicationData {

    public String token;
    public String refreshToken;

    public boolean onBoarded;

    public ApplicationData(String token, String refreshToken, boolean onBoarded) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.onBoarded = onBoarded;
    }

    /**
     * The no-argument form leaves both tokens null and onBoarded false until they are set.
     */
    public ApplicationData() {

    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isOnBoarded() {
        return onBoarded;
    }

    public void setOnBoarded(boolean onBoarded) {
        this.onBoarded = onBoarded;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
