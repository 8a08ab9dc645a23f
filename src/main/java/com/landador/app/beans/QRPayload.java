/*
 * Only Gson or a direct field write fills payload; there is no setter.
 */
package com.landador.app.beans;

/**
 * The encrypted Wi-Fi payload of a place's QR code, read by Gson from {"payload": "..."}.
 */
public class QRPayload {

    public String payload;

    public String getPayload() {
        return payload;
    }
}
