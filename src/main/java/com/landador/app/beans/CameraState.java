/*
 * Pairs a Google Maps CameraPosition with a flag that records whether that position has been
 * saved.
 */
package com.landador.app.beans;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraState {

    public CameraPosition cameraPosition;
    /**
     * This is a boxed Boolean, so unlike a primitive it can be null and getPositionSaved can
     * return null; unboxing that null into a boolean throws NullPointerException.
     */
    public Boolean positionSaved;

    public CameraState(CameraPosition cameraPosition, Boolean positionSaved) {
        this.cameraPosition = cameraPosition;
        this.positionSaved = positionSaved;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Boolean getPositionSaved() {
        return positionSaved;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void setPositionSaved(Boolean positionSaved) {
        this.positionSaved = positionSaved;
    }
}
