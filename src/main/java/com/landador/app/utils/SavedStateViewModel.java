/*
 * Keeps list scroll positions, map camera state and per-screen page types in a SavedStateHandle so
 * they outlive recreation of the owning screen. List and page-type keys are a fixed prefix plus a
 * caller-supplied suffix, so several lists can share one handle; map keys are fixed. Each getter
 * reads back the keys its matching save or clear method wrote.
 */
package com.landador.app.utils;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.landador.app.beans.ListState;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SavedStateViewModel extends ViewModel {

    public SavedStateHandle stateHandle;

    public SavedStateViewModel(SavedStateHandle stateHandle) {
        this.stateHandle = stateHandle;
    }

    public void saveListViewPosition(ListState posState, String which){
        // Each field goes under its own key with the suffix appended, e.g. which "Home" gives
        // "indexHome", "topHome" and so on.
        stateHandle.set("index" + which, posState.getIndex());
        stateHandle.set("top" + which, posState.getTop());
        stateHandle.set("count" + which, posState.getCount());
        stateHandle.set("type" + which, posState.getType());
    }

    public ListState getListViewPosition(String which){
        ListState posState = null;
        // Only the index key is checked, and its presence is taken to mean the other three were
        // saved too; otherwise the result is null.
        if (stateHandle != null && stateHandle.get("index" + which) != null ){
            posState = new ListState((Integer) stateHandle.get("index" + which),
                    (Integer) stateHandle.get("top" + which),
                    (Integer) stateHandle.get("count" + which),
                    (String) stateHandle.get("type" + which));
        }
        return posState;
    }

    public void clearListViewPosition(String which){
        // Index, top and count are zeroed but the type key is not touched, so a later get returns
        // a ListState at position zero rather than null.
        stateHandle.set("index" + which , 0);
        stateHandle.set("top" + which , 0);
        stateHandle.set("count" + which , 0);
    }

    public void saveMapState(GoogleMap googleMap){
        if (googleMap != null) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            // Coordinates are narrowed from double to float here and read back as float in
            // getSavedCameraPosition.
            stateHandle.set("latitude", (float) cameraPosition.target.latitude);
            stateHandle.set("longitude", (float) cameraPosition.target.longitude);
            stateHandle.set("zoom", cameraPosition.zoom);
            stateHandle.set("tilt", cameraPosition.tilt);
            stateHandle.set("bearing", cameraPosition.bearing);
            stateHandle.set("maptype", googleMap.getMapType());
        }
    }

    public CameraPosition getSavedCameraPosition(){
        CameraPosition cameraPosition = null;
        if (stateHandle != null && stateHandle.get("latitude") != null){
            float latitude = (float) stateHandle.get("latitude");
            // A stored latitude of exactly zero is treated as no saved position and yields null.
            if (latitude == 0){
                return null;
            }
            float longitude = (float) stateHandle.get("longitude");
            LatLng target = new LatLng(latitude, longitude);
            float zoom = (float) stateHandle.get("zoom");
            float bearing = (float) stateHandle.get("bearing");
            float tilt = (float) stateHandle.get("tilt");
            // The values are read by key, so their order here need not match the save order;
            // CameraPosition takes target, zoom, tilt, bearing.
            cameraPosition = new CameraPosition(target, zoom, tilt, bearing);
        }
        return cameraPosition;
    }

    public int getPageType(String which){
        int pageType = 0;
        // Defaults to 0 when no page type has been saved for this suffix.
        if (stateHandle.get("pageType" + which) != null) {
            pageType = (int) stateHandle.get("pageType" + which);
        }
        return pageType;
    }

    public void savePageType(int type, String which){
        stateHandle.set("pageType" + which, type);
    }

    /**
     * Leaves stateHandle null; only the two position getters check for that, returning null.
     */
    public SavedStateViewModel() {}

}
