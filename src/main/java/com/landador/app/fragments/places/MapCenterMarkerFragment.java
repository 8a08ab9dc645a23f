/*
 * Lets the user choose an address on a Google map, either by panning the map under a center pin or
 * by searching text. The map arrives asynchronously: setupMap stores it in googleMap, and optional
 * "lat"/"lng" arguments both move the camera and start a reverse lookup. Each time the camera
 * stops, updateCenterAddress reads the center, asks PlaceRepository for its address through
 * MapAddressListener and records the coordinates in location. searchAddress geocodes typed text
 * and animates there, which in turn runs the camera-idle path. confirm sends the address text with
 * the recorded coordinates back through onActivityResult.
 */
package com.landador.app.fragments.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.beans.Location;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import timber.log.Timber;

import unnamed.MapAddressListener;

public class MapCenterMarkerFragment extends DialogFragment {

    /**
     * Empty until arguments arrive; getString can also leave them null, which the
     * TextUtils.isEmpty checks treat the same as no coordinates.
     */
    public String lat = "", lng = "";

    public View rootView;

    public PlaceRepository placeRepository;
    public LatLng center;
    /**
     * Holds the last camera center as strings; only updateCenterAddress writes it and confirm
     * reads it.
     */
    public com.landador.app.beans.Location location;
    public EditText looking;

    public GoogleMap googleMap;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placeRepository = new PlaceRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // a previously created rootView is detached before inflating a new one
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // remove the rootView from parent
            if (parent != null)
                parent.removeView(rootView);
        }

        // A new Location per created view, so coordinates from an earlier view are not carried
        // over.
        location = new com.landador.app.beans.Location();

        try {
            rootView = inflater.inflate(R.layout.map_center, container, false);
        } catch (InflateException e) {
            Utils.handleLog(e);
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            lat = bundle.getString("lat");
            lng = bundle.getString("lng");
        }

        ImageView searchImage = rootView.findViewById(R.id.header_right_icon);
        ImageView backImage = rootView.findViewById(R.id.header_left_icon);

        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(backImage);

        GlideApp.with(getActivity())
                .load(R.drawable.check)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(searchImage);

        TextView title = rootView.findViewById(R.id.header_title);
        title.setText(getString(R.string.place_address));

        looking = rootView.findViewById(R.id.looking_for);

        MapView mapView = rootView.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded by hand. Here onCreate and onResume are
        // passed on; onDestroyView passes on onPause and onDestroy.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        MapsInitializer.initialize(getActivity().getApplicationContext());

        // googleMap stays null until this callback has run setupMap, so searchAddress and
        // updateCenterAddress need the map to be ready first.
        mapView.getMapAsync(googleMap -> {

            setupMap(googleMap);

            // A tap on the map hides the keyboard and takes focus off the search field.
            googleMap.setOnMapClickListener(point -> {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                looking.clearFocus();

            });

            // Fires after the user stops panning or zooming, and after each animateCamera here or
            // in searchAddress finishes.
            googleMap.setOnCameraIdleListener(this::updateCenterAddress);

            // Without coordinates (null or empty, as in setupMap) the camera stays where it is.
            if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) return;
            // Coordinates are parsed with Double.parseDouble, so a non-numeric argument throws
            // NumberFormatException inside this callback.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(Double.parseDouble(lat),
                            Double.parseDouble(lng)))
                    .zoom(16).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        });

        rootView.findViewById(R.id.header_left_layout).setOnClickListener(leftView -> this.dismiss());

        rootView.findViewById(R.id.header_right_layout).setOnClickListener(this::confirm);

        // Returning false leaves the IME's default handling in place after the search has been
        // started.
        looking.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchAddress(looking.getText().toString());
            }
            return false;
        });

        return rootView;

    }

    public final void searchAddress(final String address) {

        placeRepository.locationAddress(address, new DataObjectListener() {
            @Override
            public void onResponse(Object result) {

                // This local result shadows the location field; the field gets these coordinates
                // only after the animation below ends and the camera-idle listener records the
                // center.
                Location location = (Location) result;

                // The center pin is hidden while the searched marker is shown; updateCenterAddress
                // makes it visible again on the next camera stop, which includes the end of this
                // search's own animation.
                rootView.findViewById(R.id.img_marker).setVisibility(View.GONE);

                LatLng latLng = new LatLng(Double.parseDouble(location.getLat()),
                        Double.parseDouble(location.getLng()));

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);

                // clear() removes the marker of any earlier search before the new one is added.
                googleMap.clear();
                markerOptions.title(address);

                googleMap.addMarker(markerOptions);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(16).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }

            @Override
            public void onError(String errorMessage) {
                // A failed lookup is only logged; the map and the search field stay as they were.
                Timber.e(errorMessage);
            }
        });

    }

    /**
     * getView() must be non-null here, so this only works while the fragment's view exists.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Stores the ready map for the other methods and sets its controls; when argument coordinates
     * exist it also starts a reverse lookup for them, otherwise it stops after the settings.
     */
    public final void setupMap(GoogleMap mMap) {

        googleMap = mMap;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
            return;
        }

        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lng);

        // The same lookup updateCenterAddress makes on camera idle, here for the argument
        // coordinates before any camera move.
        placeRepository.mapAddressLocation(latitude, longitude, new MapAddressListener(this));

    }

    public void updateCenterAddress(){

        hideKeyboard();

        if(looking.hasFocus()){
            looking.clearFocus();
        }

        // The camera target is the point at the center of the map, and it is the point looked up
        // below.
        center = googleMap.getCameraPosition().target;

        rootView.findViewById(R.id.img_marker).setVisibility(View.VISIBLE);

        try {

            double latitude = center.latitude;
            double longitude = center.longitude;

            placeRepository.mapAddressLocation(latitude, longitude, new MapAddressListener(this));

            // String.valueOf keeps the full decimal text, for example 40.4168 becomes "40.4168";
            // any exception in this block is only logged.
            location.setLat(String.valueOf(center.latitude));
            location.setLng(String.valueOf(center.longitude));

        } catch (Exception e) {
            Utils.handleLog(e);
        }

    }

    /**
     * The address is whatever the search field holds at that moment, paired with the coordinates
     * from the last camera stop.
     */
    public void confirm(View view){

        Intent data = new Intent()
                .putExtra("address", looking.getText().toString())
                .putExtra("lat", location.getLat())
                .putExtra("lng", location.getLng());

        // Result routing: the target fragment first, then the fragment under tag
        // "MapCenterMarkerFragment"; that lookup throws ClassCastException if the tag holds
        // another type.
        Fragment dialogFragment = (MapCenterMarkerFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("MapCenterMarkerFragment");

        if(getTargetFragment() != null){
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    data);
        } else if(dialogFragment != null){
            dialogFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    data);
        }

        this.dismiss();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Completes the MapView lifecycle forwarding begun in onCreateView; rootView still
        // references the view, so the same MapView is found.
        MapView mapView = rootView.findViewById(R.id.mapView);
        mapView.onPause();
        mapView.onDestroy();
    }

}
