/*
 * Any class that supplies these three getters can be shown by ProfileFragment; no null rule is set
 * for the name or the e-mail.
 */
package com.landador.app.fragments.profile;

/**
 * What ProfileFragment shows of the profile: name, e-mail and a picture file on the device.
 * beans.User, delivered by ProfileRepository.detail, implements it.
 */
public interface ProfileEntity {

    String getUsername();

    String getEmail();

    /**
     * Path of a picture file on the device, or null when there is none.
     */
    String getLocalImagePath();
}
