/*
 * Holds mutable static strings that other classes read when they build request URLs and share
 * links. Because the fields are plain statics, every reader sees the last value written, and a
 * value set at run time is lost when the process restarts.
 */
package com.landador.app;

/**
 * Server addresses and the share-link host. The fields are not final: SplashActivity chooses
 * URL_BASE on every launch and overwrites the custom address with the stored preferences.
 */
public class Constants {

    /**
     * Base of every API path, ending with "/" so that "v2/..." can be appended. Kept when
     * MainActivity starts without SplashActivity.
     */
    public static String URL_BASE = "https://api.service.example/";

    /**
     * Custom server, used when the "CUSTOM" preference is set. The ip must not occur in the
     * production URL, or SplashActivity stores CUSTOM as true.
     */
    public static String URL_CUSTOM_IP = "localhost";
    /**
     * Stored as a String, so it joins into an address without conversion.
     */
    public static String URL_CUSTOM_PORT = "8080";

    /**
     * Host of the shared place links: "https://" + HOST + "/place/<id>".
     */
    public static String HOST = "placeapp.example";
}
