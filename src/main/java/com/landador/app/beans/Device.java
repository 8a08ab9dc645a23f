/*
 * Gson-mapped record with public fields only and no accessors or logic.
 */
package com.landador.app.beans;

/**
 * The device registration as the server stores it (the body of "PUT me/device"), read by Gson.
 */
public class Device {

    public String appVersion;
    public String brand;
    public String carrier;
    public String deviceRegistrationToken;
    public String locale;
    public String model;
    public String os;
    public String osVersion;
}
