/*
 * A one-field holder with no methods; avatarData stays null until Utils.processEntityData or
 * another caller sets it.
 */
package com.landador.app.fragments.profile;

/**
 * Body of the profile picture update (PUT me): its field names are the keys the picture data is
 * sent under, filled by Utils.processEntityData. avatarData is a "data:image/jpeg;base64,..." URI,
 * as in the sign-up body.
 */
public class ProfileRequestData {
    public String avatarData;
}
