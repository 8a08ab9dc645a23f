/*
 * Holds only the status string and has no setter; Gson leaves it null when the key is missing.
 */
package com.landador.app.beans;

/**
 * The user's Wi-Fi access to a place, read by Gson from {"status": "..."}: "allowed" when the user
 * may connect, "pending" while an access request waits, "none" otherwise.
 */
public class StatusWifi {

    public String status;

    public String getStatus() {
        return status;
    }
}
