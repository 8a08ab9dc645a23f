/*
 * Shows places near the device on a Google map, as clustered markers with a swipeable card pager,
 * and alternatively as a list. Once the map is ready in onResume, a location chain starts:
 * AirLocation first, then the fused provider's last known location, then a single fresh fix. Each
 * fix is saved to shared preferences and passed to showMapAt, which positions the camera, wires
 * the map listeners and calls searchPlaces. The repository callback of searchPlaces rebuilds
 * markers, pager and list in addPlaceMarkersAt. The coordinates, the last result in places, and
 * the cluster manager and renderer are written by these steps and read by click handlers that
 * redraw markers or search again.
 */
package com.landador.app.fragments.places;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.MapPlacePagerAdapter;
import com.landador.app.adapters.MapPlacesAdapter;
import com.landador.app.beans.Category;
import com.landador.app.beans.Place;
import com.landador.app.interfaces.OnFragmentOpenedInterface;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ClusterMarker;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.MyClusterManagerRenderer;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsRequest;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.qrcode.ScanQRCodeFragment;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import mumayank.com.airlocationlibrary.AirLocation;

import timber.log.Timber;

import unnamed.EnableGpsDialogListener;
import unnamed.PlacePagerPageChangeListener;

/**
 * The host activity must be a MainActivity that also implements OnFragmentOpenedInterface, because
 * onAttach, onCreate and onCreateView cast to both and would throw ClassCastException otherwise.
 */
public class MapPlacesFragment extends Fragment {
    public View rootView;
    public EditText searchEditText;
    public ViewPager viewPager;
    public GoogleMap googleMap;
    public Realm realm;
    /**
     * Last known device coordinates, written by every successful location callback. They stay 0
     * until a fix arrives, so an early keyboard search or centring uses 0,0.
     */
    public double latitude = 0;
    public double longitude = 0;
    public FusedLocationProviderClient locationClient;

    public ListView listView;
    public ProgressBar progressBar;
    /**
     * Id taken from the "id" fragment argument in onCreateView and handed to the pager adapter,
     * the list adapter and the QR scan screen.
     */
    public String argumentId = "";
    public PlaceRepository placeRepository;
    /**
     * Result of the latest searchPlaces response. The list adapter and updatePagerVisibility both
     * read it, so it must be set before addPlaceMarkersAt runs.
     */
    public List<Place> places;
    /**
     * Sent to the filter dialog as "categoriesIds"; the cast to ArrayList there relies on this
     * field holding an ArrayList.
     */
    public List<Integer> selectedCategoryIds = new ArrayList<>();
    public OnFragmentOpenedInterface fragmentOpenedListener;
    /**
     * Replaced on every addPlaceMarkersAt call and again for each place drawn by addPlaceMarkers,
     * so it always refers to the most recently built manager.
     */
    public ClusterManager<ClusterMarker> clusterManager;
    public MyClusterManagerRenderer clusterRenderer;
    public Algorithm<ClusterMarker> clusterAlgorithm;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Starts false and is reset to false whenever the camera goes idle; addPlaceMarkersAt
     * recentres on the search point only while it is true.
     */
    public boolean shouldMoveCamera = false;
    public SharedPreferences preferences;
    /**
     * Created anew by each startAirLocation call; permission and activity results are forwarded to
     * it.
     */
    public AirLocation airLocation;
    /**
     * Taken from MainActivity in onCreate. It stores the camera position in onPause so showMapAt
     * can restore it.
     */
    public SavedStateViewModel viewModel;

    public MapPlacesFragment(){}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each time the view is created, Wi-Fi state is checked and UtilsRequest.enableWifi is
        // asked when the callback reports no Wi-Fi.
        UtilsRequest.stateWifi(getActivity(), isWifi -> {
            if (!isWifi) {
                UtilsRequest.enableWifi(getActivity());
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement OnFragmentOpenedInterface; onCreateView calls
        // onShow on it.
        this.fragmentOpenedListener = (OnFragmentOpenedInterface) context;
        // The default Realm instance is opened here and later used by displayFiltersOnMap to query
        // and update categories.
        this.realm = Realm.getDefaultInstance();
        // The "lat" and "lng" string entries of this private store are overwritten with every
        // location fix.
        preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        placeRepository = new PlaceRepository(getActivity());
        // Requires the host to be MainActivity; the view model outlives this fragment, which lets
        // a saved camera position survive recreation.
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.places, container,false);
        ((MainActivity) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);

        listView = rootView.findViewById(R.id.list_view);
        progressBar = rootView.findViewById(R.id.progress);
        searchEditText = rootView.findViewById(R.id.where);
        viewPager = rootView.findViewById(R.id.pager);

        // Logs a "scene_view" analytics event for the map scene each time the view is built.
        Bundle params =  BundleParameters.getSceneName("explore_map");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view",params);

        ImageView headerRightIcon = rootView.findViewById(R.id.header_right_icon);
        ImageView headerLeftIcon = rootView.findViewById(R.id.header_left_icon);

        GlideApp.with(getActivity()).load(R.drawable.ul2).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(headerRightIcon);
        GlideApp.with(getActivity()).load(R.drawable.equalizer).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(headerLeftIcon);

        TextView headerTitleText = rootView.findViewById(R.id.header_title);
        headerTitleText.setText(getString(R.string.map_page_title));

        UtilsView.hideSoftKeyboard(getActivity());
        searchEditText.clearFocus();
        progressBar.setVisibility(View.VISIBLE);
        // If the fragment has no arguments, argumentId keeps its empty default; otherwise it takes
        // the "id" string.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            argumentId = bundle.getString("id");
        }
        // Opens the category filter as a full-screen dialog fragment, passing the current category
        // ids; results come back through the target fragment with request code 300.
        rootView.findViewById(R.id.header_left_layout).setOnClickListener( view -> {
            SearchForPlaceFilterFragment fragment = new SearchForPlaceFilterFragment() ;
            // When arguments exist, this is the same Bundle object as this fragment's arguments,
            // so "categoriesIds" is also written into them.
            Bundle filterArgs = getArguments() != null ? getArguments() : new Bundle();
            filterArgs.putIntegerArrayList("categoriesIds", (ArrayList<Integer>) selectedCategoryIds );
            fragment.setArguments(filterArgs);
            // Any dialog still registered under the same tag is removed first, so at most one
            // filter dialog is shown.
            Fragment prev = getFragmentManager().findFragmentByTag("SearchForPlaceFilterFragment");
            if (prev != null){
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction().remove(prev).commit();
            }
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
            fragment.setTargetFragment(this, 300);
            fragment.show(getFragmentManager().beginTransaction(), "SearchForPlaceFilterFragment");
        });
        ImageView iconHeader = rootView.findViewById(R.id.header_right_icon);
        // The tag holds the drawable id currently displayed. The toggle below reads it to know
        // which mode is active: ul2 means the map is showing.
        iconHeader.setTag(R.drawable.ul2);
        iconHeader.setOnClickListener( v -> {
            UtilsView.hideSoftKeyboard(getActivity());
            searchEditText.clearFocus();
            // The number of list rows is read before switching, and decides between the result
            // list and the empty-result panel.
            int placeCount = (listView.getAdapter() != null) ? listView.getAdapter().getCount() : 0;

            ImageView icon = (ImageView) v;
            Integer currentIcon = (Integer) icon.getTag();
            // An icon without a tag becomes 0, which matches no case, so the click then does
            // nothing.
            currentIcon = (currentIcon == null) ? 0 : currentIcon;
            int id = Integer.valueOf(currentIcon);
            switch (id) {
                // Map mode to list mode: the map, its buttons and the pager are hidden, the
                // results container is shown, and the icon switches to the map drawable so the
                // next tap reverses the change.
                case R.drawable.ul2:
                    Bundle sceneParams =  BundleParameters.getSceneName("explore_map");
                    FirebaseAppAnalytics.logEvent(getActivity(), "scene_view",sceneParams);
                    rootView.findViewById(R.id.scan_qr).setVisibility(View.GONE);
                    rootView.findViewById(R.id.center_position).setVisibility(View.GONE);
                    rootView.findViewById(R.id.search_area).setVisibility(View.GONE);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.map));
                    icon.setTag(R.drawable.map);
                    rootView.findViewById(R.id.mapView).setVisibility(View.GONE);

                    (rootView.findViewById(R.id.container_search_result)).setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    // With no rows the empty-result panel replaces the list; for example, after a
                    // search that returned 0 places, the list and refresh layout stay hidden.
                    if (placeCount == 0) {
                        (rootView.findViewById(R.id.container_empty_search_result)).setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        (rootView.findViewById(R.id.container_empty_search_result)).setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                // List mode to map mode: the map, pager and map buttons are shown again, and both
                // result containers are hidden.
                case R.drawable.map:
                    sceneParams =  BundleParameters.getSceneName("explore_list");
                    FirebaseAppAnalytics.logEvent(getActivity(), "scene_view",sceneParams);

                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ul2));
                    icon.setTag(R.drawable.ul2);
                    rootView.findViewById(R.id.mapView).setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);

                    rootView.findViewById(R.id.scan_qr).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.center_position).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.search_area).setVisibility(View.VISIBLE);
                    (rootView.findViewById(R.id.container_search_result)).setVisibility(View.GONE);
                    (rootView.findViewById(R.id.container_empty_search_result)).setVisibility(View.GONE);
                default:
                    break;
            }
        });

        // These touch handlers only dismiss the keyboard on the initial press. Returning false
        // lets the map and list still receive and handle the touch.
        rootView.findViewById(R.id.map_container).setOnTouchListener((view, event) -> {
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    UtilsView.hideSoftKeyboard(getActivity());
                    searchEditText.clearFocus();
                }
                return false;
            });
        listView.setOnTouchListener((view, event) -> {
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    UtilsView.hideSoftKeyboard(getActivity());
                    searchEditText.clearFocus();
                }
                return false;
            });

        // Notifies the host activity that this screen is shown, using the listener stored in
        // onAttach.
        fragmentOpenedListener.onShow() ;

        // Must be assigned before the list/map toggle can be tapped, since that handler shows and
        // hides it. It starts hidden because map mode is the default.
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow,
                R.color.android_green,
                R.color.honeycombish_blue,
                R.color.RedLight);
        swipeRefreshLayout.setVisibility(View.GONE);
        // Pull-to-refresh restarts the location lookup. showMapAt ends the refreshing spinner once
        // a fix arrives and the map exists.
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    if (Utils.checkLocationPermissions(getActivity())) {
                                startAirLocation();
                    } else {
                        showLocationPermissionDialog();
                    }
                }
        );


        // The QR scanner opens only over Wi-Fi, with argumentId passed as "id"; without Wi-Fi,
        // enabling it is requested instead.
        rootView.findViewById(R.id.scan_qr).setOnClickListener( view -> {
            UtilsRequest.stateWifi(getActivity(), isWifi -> {
                if (isWifi) {
                    Fragment fragment = new ScanQRCodeFragment();
                    Bundle qrArguments = new Bundle();
                    qrArguments.putString("id", argumentId);
                    fragment.setArguments(qrArguments);
                    ((Application) getActivity().getApplication()).setRightFragment(getActivity(), fragment, R.id.fragment_container);
                }else{
                    UtilsRequest.enableWifi(Objects.requireNonNull(getActivity()));
                }
            });
        });

        // Swaps the button image to the compass drawable and then recentres;
        // centerOnCurrentPosition immediately replaces that image with compass1.
        rootView.findViewById(R.id.center_position).setOnClickListener( view -> {
            GlideApp.with(getActivity()).load(R.drawable.compass).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into((ImageView) rootView.findViewById(R.id.center_position_image));
            centerOnCurrentPosition();
        });

        // The keyboard search action searches around the stored device position, using the typed
        // text as query. Returning false keeps the default IME handling.
        searchEditText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchPlaces(latitude, longitude);
            }
            return false;
        });


        return rootView;
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ){
        // Results go to AirLocation first. Only request code 44 with a first grant then starts the
        // fused-provider lookup.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        airLocation.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode == 44){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                requestDeviceLocation();
            }
        }
    }

    /**
     * Saves the map camera into the view model so showMapAt can restore it on the next resume.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(viewModel != null){
            viewModel.saveMapState(googleMap);
        }
    }

    /**
     * First step of the location chain. Success stores the fix and shows the map there; failure
     * falls back to requestDeviceLocation.
     */
    public final void startAirLocation(){
        airLocation = new AirLocation(getActivity(),true,true,new AirLocation.Callbacks(){

            @Override
            public void onSuccess(@NonNull Location location) {
                if(location != null){
                    Timber.d("My Location from AirLocation");
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Coordinates are stored as strings under "lat" and "lng"; the same pair of
                    // writes appears in every location path.
                    preferences.edit().putString("lat",String.valueOf(latitude)).apply();
                    preferences.edit().putString("lng",String.valueOf(longitude)).apply();
                    showMapAt(latitude, longitude);
                }
            }

            @Override
            public void onFailed(@NonNull AirLocation.LocationFailedEnum locationFailedEnum) {
                Timber.e("10 : %s", locationFailedEnum.toString());
                // Goes through the static helper, which calls requestDeviceLocation on this
                // instance.
                fallbackToLastLocation(MapPlacesFragment.this);
            }
        });
    }

    @SuppressLint({"MissingPermission"})
    public final void requestDeviceLocation(){
        if(Utils.checkLocationPermissions(getActivity())){
            boolean isGPSEnabled = false;
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Either provider is enough; this is true if GPS or the network provider is on.
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(isGPSEnabled){
                locationClient.getLastLocation().addOnCompleteListener( this::onLastLocationResult );
            }
        }else{
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.permission_active_gps));
            String[] items ={getString(R.string.permission_accept),getString(R.string.permission_cancel)};
            builder.setItems(items, new EnableGpsDialogListener(this));
            builder.show();
        }
    }
    /**
     * Receives the single fresh fix requested by onLastLocationResult. It relies on preferences
     * from onAttach being set, since it writes the coordinates there.
     */
    public LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location mLastLocation = locationResult.getLastLocation();
            if(mLastLocation!=null){
                Timber.e("My Location from requestNewLocationData");
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
                preferences.edit().putString("lat",String.valueOf(latitude)).apply();
                preferences.edit().putString("lng",String.valueOf(longitude)).apply();
                showMapAt(latitude, longitude);
            }
        }
    };

    /**
     * Completion handler for getLastLocation. A cached fix is used directly; a null result starts
     * a one-shot high-accuracy request whose answer arrives in locationCallback.
     */
    public void onLastLocationResult(Task<Location> task){
        Location mLastLocation = task.getResult();
        if(mLastLocation == null){
            Timber.e("LastLocation is null");
            // Zero intervals with numUpdates 1 ask for one fix as soon as possible, after which
            // updates stop on their own.
            LocationRequest locationRequest= new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setNumUpdates(1);
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // Task listeners added without an executor run on the main thread, so
            // Looper.myLooper() here is the main looper and the callback touches views on that
            // thread.
            locationClient.requestLocationUpdates(locationRequest,locationCallback, Looper.myLooper());
        }else{
            Timber.d("My Location from LastLocation");
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();
            preferences.edit().putString("lat",String.valueOf(latitude)).apply();
            preferences.edit().putString("lng",String.valueOf(longitude)).apply();
            showMapAt(latitude, longitude);
        }
    }

    /**
     * Static forwarder to addPlaceMarkers, for callers that hold a fragment reference.
     */
    public static void showPlaceMarkers(MapPlacesFragment fragment, List<Place> placeResult, int position) {
        fragment.addPlaceMarkers(placeResult, position);
    }

    /**
     * Static forwarder used by the AirLocation failure path to reach requestDeviceLocation.
     */
    public static void fallbackToLastLocation(MapPlacesFragment fragment) {
        fragment.requestDeviceLocation();
    }

    /**
     * Static forwarder used by the permission dialog's accept item to restart AirLocation.
     */
    public static void retryAirLocation(MapPlacesFragment fragment) {
        fragment.startAirLocation();
    }

    /**
     * Shows a tinted progress animation and sends the text query, centre point and current visible
     * region to PlaceRepository. A response is stored in places and drawn by addPlaceMarkersAt. An
     * error only hides the progress. googleMap must already be set, because its projection is read
     * here.
     */
    public final void searchPlaces(final double latitude, final double longitude) {
        LottieAnimationView progressSearch = rootView.findViewById(R.id.progress_search);
        SimpleColorFilter filter = new SimpleColorFilter(ContextCompat.getColor(getActivity(), R.color.color_icon));
        // The "**" key path matches every layer, so the color filter recolours the whole
        // animation.
        KeyPath keyPath = new KeyPath("**");
        LottieValueCallback<ColorFilter> colorCallback = new LottieValueCallback<>(filter);
        progressSearch.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, colorCallback);
        progressSearch.setVisibility(View.VISIBLE);
        Timber.d("Waiting for places...");
        String query = searchEditText.getText().toString();
        // The region is read when the call is made, so the search covers whatever the camera shows
        // at that moment.
        VisibleRegion region = googleMap.getProjection().getVisibleRegion();
        placeRepository.mapSearch(latitude,
                longitude,
                region,
                query,
                new DataObjectListener() {
                    @Override
                    public void onResponse(Object response) {
                        // The listener hands back an untyped object, which is treated as a list of
                        // places; places and placeResult then refer to the same list.
                        List<Place> placeResult = (List<Place>) response;
                        places = placeResult;
                        Timber.i("places size : %s",places.size());
                        addPlaceMarkersAt(MapPlacesFragment.this, placeResult, latitude, longitude);
                    }
                    @Override
                    public void onError(String error) {
                        Timber.e("6 : %s",error);
                        progressSearch.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Rebuilds the map and both views from one search result. The map is cleared and the user
     * marker redrawn. For a non-empty result, a fresh cluster manager is built from the places and
     * wired to the pager and cluster clicks. The list adapter is always replaced, and list mode is
     * re-laid out if it is showing.
     */
    private static void addPlaceMarkersAt(final MapPlacesFragment fragment, final List<Place> placeResult, final double myLatitude,final double myLongitude) {
        fragment.progressBar.setVisibility(View.GONE);

        // Recentres at zoom 16 on the search point only when shouldMoveCamera is set; otherwise
        // the camera stays where the user left it.
        if(fragment.shouldMoveCamera){
            CameraPosition newCameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(myLatitude, myLongitude))
                    .zoom(16f)
                    .build();
            fragment.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
        }
        MapPlacePagerAdapter adapter = new MapPlacePagerAdapter(
                placeResult,
                (MainActivity) fragment.getActivity(),
                fragment.argumentId,
                fragment.searchEditText);
        // With clipToPadding off, the 50 px side padding lets neighbouring cards peek in, 20 px
        // apart.
        fragment.viewPager.setClipToPadding(false);
        fragment.viewPager.setPadding(50,0,50,20);
        fragment.viewPager.setPageMargin(20);
        fragment.viewPager.setAdapter(adapter);
        // The offscreen limit equals the result size, so every card page stays built instead of
        // being recreated while swiping.
        fragment.viewPager.setOffscreenPageLimit(placeResult.size());
        // Clearing removes all markers and clusters from the previous result before the new ones
        // are added.
        fragment.googleMap.clear();

        // The user marker uses the fragment's stored coordinates, not the search centre, so a
        // search around a cluster still marks the user's own position.
        fragment.googleMap.addMarker(new MarkerOptions().position(new LatLng(fragment.latitude, fragment.longitude)).title("It's Me !"));

        // Clustering runs only for a non-empty result while attached; otherwise the map keeps just
        // the user marker and the pager visibility is not changed here.
        if (!placeResult.isEmpty() && fragment.getActivity() != null) {

            /**Create and add the cluster manager to the user interface*/
            fragment.viewPager.setVisibility(View.VISIBLE);
            fragment.clusterManager = new ClusterManager<>(fragment.getActivity(), fragment.googleMap);

            /**Then create an algorithm and set it too the cluster manager*/
            fragment.clusterAlgorithm = new NonHierarchicalDistanceBasedAlgorithm<>();
            fragment.clusterManager.setAlgorithm(fragment.clusterAlgorithm);

            /**After that create a cluster manager renderer, with the contexte, the google map and the cluster manager*/
            fragment.clusterRenderer = new MyClusterManagerRenderer(fragment.getActivity(), fragment.googleMap,
                    fragment.clusterManager,false);

            fragment.clusterManager.setRenderer(fragment.clusterRenderer);
            fragment.clusterManager.setOnClusterItemInfoWindowClickListener(marker -> {
                fragment.hideMarkerInfo(marker);
            });


            /**Add all the clusterItem ClusterMarker to the clusterManager*/
            fragment.clusterManager.clearItems();
            List<ClusterMarker> clusterMarkers = new ArrayList<>();
            // The position advances before the try block, so each place keeps its list index even
            // when its marker fails. For example, with three places where the second has no
            // location, positions are 0, 1 and 2 but only two markers are added.
            int position = 0;
            for (Place place : placeResult) {
                place.setPosition(position);
                position++;
                try{
                    Category category = Utils.getCategoryFromType(place.getTypes());
                    ClusterMarker clusterMarker = new ClusterMarker(
                            new LatLng(Double.parseDouble(place.getLocation().getLat()), Double.parseDouble(place.getLocation().getLng())),
                            "",
                            "",
                            Utils.getImageOfCategory(fragment.getActivity(), category.getId()),
                            place
                    );
                    clusterMarkers.add(clusterMarker);
                }catch (NullPointerException ne){
                    Utils.handleLog(ne);
                }
            }
            fragment.clusterManager.addItems(clusterMarkers);
            fragment.clusterManager.cluster();


            // Marker clicks are handled by the cluster manager
            fragment.googleMap.setOnMarkerClickListener(fragment.clusterManager);
            // Earlier page listeners are dropped, so only the one bound to this result reacts to
            // swipes.
            fragment.viewPager.clearOnPageChangeListeners();
            fragment.viewPager.addOnPageChangeListener(new PlacePagerPageChangeListener(fragment, placeResult));

            /**
             * Display clusterManager grouping
             */
            fragment.clusterManager.setOnClusterClickListener(fragment::onClusterClick);
            // A marker tap highlights that place and scrolls the pager to it, using this result
            // list to find its index.
            fragment.clusterManager.setOnClusterItemClickListener(clusterMarker -> fragment.onClusterItemClick(placeResult, clusterMarker));

        }else {
            // Reached when the result is empty or the fragment is detached.
            Timber.e("9 : Markers not drawed googleMap is null");
        }
        fragment.rootView.findViewById(R.id.progress_search).setVisibility(View.GONE);
        // The list is rebuilt from places, the same list as placeResult, so the map and list
        // always show the same result.
        fragment.listView.setAdapter(new MapPlacesAdapter(fragment.places, (MainActivity) fragment.getActivity(), fragment.argumentId));
        // If the list is showing when results arrive, the list mode layout is applied again,
        // switching between the list and the empty panel by the new result size.
        if ((fragment.rootView.findViewById(R.id.container_search_result)).getVisibility() == View.VISIBLE) {
            fragment.rootView.findViewById(R.id.progress_search).setVisibility(View.GONE);
            fragment.rootView.findViewById(R.id.scan_qr).setVisibility(View.GONE);
            fragment.rootView.findViewById(R.id.center_position).setVisibility(View.GONE);
            fragment.rootView.findViewById(R.id.search_area).setVisibility(View.GONE);
            fragment.rootView.findViewById(R.id.mapView).setVisibility(View.GONE);

            (fragment.rootView.findViewById(R.id.container_search_result)).setVisibility(View.VISIBLE);
            fragment.viewPager.setVisibility(View.GONE);
            if (fragment.places.isEmpty()) {
                (fragment.rootView.findViewById(R.id.container_empty_search_result)).setVisibility(View.VISIBLE);
                fragment.listView.setVisibility(View.GONE);
                fragment.swipeRefreshLayout.setVisibility(View.GONE);
            } else {
                (fragment.rootView.findViewById(R.id.container_empty_search_result)).setVisibility(View.GONE);
                fragment.swipeRefreshLayout.setVisibility(View.VISIBLE);
                fragment.listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Bound to the info-window click, it closes the window of the rendered marker for that item.
     */
    public void hideMarkerInfo(ClusterMarker item) {
        clusterRenderer.getMarker(item).hideInfoWindow();
    }

    /**
     * Redraws every marker with the tapped place highlighted, then scrolls the pager to it. If the
     * place is not in the list, indexOf gives -1, so no place is highlighted.
     */
    public final void showPlaceForMarker(List<Place> placeResult, ClusterMarker clusterMarker) {
        int position = placeResult.indexOf(clusterMarker.getPlace());

        getActivity().runOnUiThread(() -> addPlaceMarkers(placeResult, position));
        // The pager scroll waits 100 ms, after the redraw posted to the UI thread.
        new Handler().postDelayed( () -> {
            viewPager.setCurrentItem(position, true);
        }, 100);
    }

    /**
     * Logs how many items and markers the cluster algorithm and manager hold, then shows the
     * tapped place. Returning false lets the map's default marker handling, such as opening the
     * info window, still run.
     */
    public boolean onClusterItemClick(List<Place> placeResult, ClusterMarker clusterMarker) {
        UtilsView.hideSoftKeyboard(getActivity());
        searchEditText.clearFocus();
        Collection<ClusterMarker> clusterMarkerCollection = clusterAlgorithm.getItems();
        List<ClusterMarker> clusterMarkerList = new ArrayList<>(clusterMarkerCollection);
        Timber.i("ClusterMarker size: %s", clusterMarkerList.size());
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
        List<Marker> markerList = new ArrayList<>(markers);
        Timber.i("list markers size: %s", markerList.size());
        showPlaceForMarker(placeResult, clusterMarker);
        return false;
    }

    /**
     * A null cluster is ignored and returns false. Otherwise the camera zooms toward the cluster
     * and a new search runs around its centre. Returning true consumes the tap, so the default
     * marker behaviour does not run.
     */
    public boolean onClusterClick(Cluster<ClusterMarker> cluster) {
        UtilsView.hideSoftKeyboard(getActivity());
        searchEditText.clearFocus();
        if (cluster == null) {
            return false;
        }
        try {
            // The target zoom is the floor of the current zoom plus one; for example, at zoom 12.4
            // the camera animates to 13 over 300 ms.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    cluster.getPosition(), (float) Math.floor(
                            googleMap.getCameraPosition().zoom + 1));
            googleMap.animateCamera(cameraUpdate,
                    300, null);
            // Any failure while zooming or searching is passed to Utils.handleLog and the click
            // still counts as handled.
            searchPlaces(cluster.getPosition().latitude, cluster.getPosition().longitude);
        } catch (Exception ex) {
            Utils.handleLog(ex);
        }
        return true;
    }

    /**
     * Draws each located place of the list, with the place at index position rendered by a
     * renderer built with true and all others with false.
     */
    public final void addPlaceMarkers(List<Place> placeResult, int position) {
        // The markers drawn before are removed first, and the user's marker is drawn again, as in
        // addPlaceMarkersAt.
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("It's Me !"));
        for (int i = 0; i < placeResult.size(); i++) {
            Category category = null;
            Place place = placeResult.get(i);
            // A place without a location (its coordinates are null) has no marker, as in
            // addPlaceMarkersAt.
            if (place.getLocation().getLat() == null || place.getLocation().getLng() == null) continue;
            category = Utils.getCategoryFromType(place.getTypes());
            // Both branches build the same marker, including the place name; they differ only in
            // the renderer's last argument.
            if (i != position) {
                // A new ClusterManager and renderer are created for each place, so each marker
                // lives in its own manager, and the fields end up holding those of the last drawn
                // place.
                clusterManager = new ClusterManager<>(getActivity(), googleMap);
                clusterRenderer = new MyClusterManagerRenderer(getActivity(), googleMap, clusterManager, false);
                clusterManager.setRenderer(clusterRenderer);
                ClusterMarker newClusterMarker = new ClusterMarker(
                        new LatLng(Double.parseDouble(place.getLocation().getLat()), Double.parseDouble(place.getLocation().getLng())),
                        place.getName(),
                        "",
                        Utils.getImageOfCategory(getActivity(), category.getId()),
                        place
                );
                clusterManager.addItem(newClusterMarker);
                clusterManager.cluster();
            } else {
                clusterManager = new ClusterManager<>(getActivity(), googleMap);
                clusterRenderer = new MyClusterManagerRenderer(getActivity(), googleMap, clusterManager, true);
                clusterManager.setRenderer(clusterRenderer);
                ClusterMarker newClusterMarker = new ClusterMarker(
                        new LatLng(Double.parseDouble(place.getLocation().getLat()), Double.parseDouble(place.getLocation().getLng())),
                        place.getName(),
                        "",
                        Utils.getImageOfCategory(getActivity(), category.getId()),
                        place
                );
                clusterManager.addItem(newClusterMarker);
                clusterManager.cluster();
            }
        }
    }

    /**
     * Sets the button image to compass1 and animates to the stored device position at zoom 16. The
     * gesture listener in showMapAt switches the image back to compass once the user moves the
     * map.
     */
    public final void centerOnCurrentPosition() {
        GlideApp.with(getActivity()).load(R.drawable.compass1).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into((ImageView) rootView.findViewById(R.id.center_position_image));

        CameraPosition newCameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(16f)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
    }

    /**
     * Rebuilds one chip per category checked in Realm, then searches again. With no checked
     * category, the existing chips and scroll view are left unchanged and no search runs.
     */
    public void displayFiltersOnMap() {
        Timber.i("Getting filtres");
        List<Category> active_filters = realm.where(Category.class).equalTo("isChecked", true).findAll();
        if (active_filters != null && !active_filters.isEmpty()) {
            LayoutInflater inflater;
            final LinearLayout container = rootView.findViewById(R.id.container_filter);
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.horizontal_scroll_container_filter);
            if (scrollView.getVisibility() == View.GONE) {
                scrollView.setVisibility(View.VISIBLE);
            }
            container.removeAllViews();
            for (int i = 0; i < active_filters.size(); i++) {
                int paddingInDp = 10;
                // 10 dp converted to pixels for the current screen; at a density of 2.0 this gives
                // 20 px.
                final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingInDp, getResources().getDisplayMetrics());
                final Category category = active_filters.get(i);
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View child = inflater.inflate(R.layout.filter_category, null);
                final TextView textView = child.findViewById(R.id.category_name);
                textView.setText(category.getName());
                // The category stores its colour as hex digits without the leading "#", which is
                // added here before parsing.
                child.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + category.getBackground_color())));
                // Tapping a chip removes it, unchecks its category in Realm and searches again;
                // the strip is hidden after its last chip is removed.
                child.setOnClickListener( v -> {
                    container.removeView(child);
                    UtilsView.hideSoftKeyboard(getActivity());
                    searchEditText.clearFocus();
                    Bundle params = new Bundle();
                    FirebaseAppAnalytics.logEvent(getActivity(), "place_search", params);
                    // Realm objects can only be changed inside a write transaction, hence the
                    // begin/commit around setChecked.
                    realm.beginTransaction();
                    category.setChecked(false);
                    realm.commitTransaction();
                    searchPlaces(latitude, longitude);
                    if (container.getChildCount() == 0) {
                        scrollView.setVisibility(View.GONE);
                    }
                });
                ViewGroup parent = ((ViewGroup) child.getParent());
                if (parent != null) {
                    parent.removeView(child);
                }
                container.addView(child);
                // The margin is set after addView because a chip inflated without a parent gets
                // LinearLayout default layout params only when it is added. Every chip except the
                // first gets a left margin.
                if (i > 0) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.setMargins(margin, 0, 0, 0);
                    child.setLayoutParams(params);
                }
            }
            // Runs once after all chips are built. When showMapAt calls this with any checked
            // category, a second search follows the one it already started.
            searchPlaces(latitude, longitude);
        } else {
            Timber.e(" === >filters is empty");
        }
    }

    /**
     * Does nothing but log while the map is not ready. Otherwise it places the camera, installs
     * the map listeners and starts a search and the filter chips. The swipe-refresh spinner is
     * stopped only on this path.
     */
    public final void showMapAt(double latitude, double longitude){
        if(googleMap != null){
            if(viewModel != null){
                CameraPosition savedState = viewModel.getSavedCameraPosition();
                // A saved camera is reused only if its target longitude is non-zero; a saved
                // position at exactly 0.0 longitude counts as none, and the camera goes to the
                // given fix at zoom 16.
                if(savedState != null && savedState.target.longitude != 0.0){
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(savedState));
                }else{
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(new LatLng(latitude, longitude))
                                    .zoom(16f)
                                    .build()));
                }
            }else{
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(new LatLng(latitude, longitude))
                                .zoom(16f)
                                .build()));
            }
            googleMap.setOnMapClickListener(point -> {
                UtilsView.hideSoftKeyboard(getActivity());
                searchEditText.clearFocus();
            });
            // Only user gestures reset the centre button to the plain compass image; programmatic
            // camera moves keep compass1.
            googleMap.setOnCameraMoveStartedListener( reason -> {
                if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE){
                    GlideApp.with(getActivity()).load(R.drawable.compass).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into((ImageView) rootView.findViewById(R.id.center_position_image));
                }
            });

            // This first search uses the fix passed in, not the camera target, which can differ
            // when a saved camera was restored.
            searchPlaces(latitude, longitude);
            // On every idle the pager visibility is updated for the new region, and the
            // search-area button is rebound to search around the current camera target.
            googleMap.setOnCameraIdleListener(() -> {
                UtilsView.hideSoftKeyboard(getActivity());
                searchEditText.clearFocus();
                shouldMoveCamera = false;
                LatLng latLng = googleMap.getCameraPosition().target;
                updatePagerVisibility(googleMap.getProjection().getVisibleRegion());
                // Each tap searches once, then hides the button for 5000 ms, which keeps repeated
                // taps from firing back-to-back searches.
                rootView.findViewById(R.id.search_area).setOnClickListener(view -> {
                    searchPlaces(latLng.latitude,latLng.longitude);
                    rootView.findViewById(R.id.search_area).setVisibility(View.GONE);
                    new Handler().postDelayed(()-> rootView.findViewById(R.id.search_area).setVisibility(View.VISIBLE),5000);
                });
            });
            displayFiltersOnMap();
            // Ends pull-to-refresh, since a refresh restarts the location chain that leads back
            // here.
            swipeRefreshLayout.setRefreshing(false);
        }else{
            Timber.e("googleMap is null");
        }
    }
    /**
     * Two-item dialog: item 0 restarts AirLocation, which handles the permission request itself,
     * and item 1 just dismisses.
     */
    public final void showLocationPermissionDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.permission_access_location));
        String[] items ={getString(R.string.permission_accept),getString(R.string.permission_cancel)};
        builder.setItems(items,(dialog, item) -> {
            switch (item){
                case 0:
                    retryAirLocation(MapPlacesFragment.this);
                    break;
                case 1:
                    dialog.dismiss();
                    break;
            }
        });
        builder.show();
    }

    /**
     * Shows the pager if at least one located place lies inside the visible region, and hides it
     * otherwise. For example, with A outside and B inside, A first hides it and B shows it and
     * stops the loop. If no place has a location, the visibility is left as it was.
     */
    public final void updatePagerVisibility(VisibleRegion visibleRegion) {
        if(places != null && !places.isEmpty()){
            for (int i = 0; i < places.size(); i++) {
                Place place = places.get(i);
                // A place without a location (its coordinates are null) is skipped.
                if(place != null && place.getLocation().getLat() != null && place.getLocation().getLng() != null){
                    Double lat = Double.parseDouble(place.getLocation().getLat()) ;
                    Double lng = Double.parseDouble(place.getLocation().getLng()) ;
                    if(!visibleRegion.latLngBounds.contains(new LatLng(lat, lng))){
                        viewPager.setVisibility(View.GONE);
                    }else {
                        viewPager.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No location lookup has started yet when airLocation is still null.
        if (airLocation != null)
            airLocation.onActivityResult(requestCode,resultCode,data);
        // The scan helper returns null for request codes that are not its own, so other results
        // only reach AirLocation.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            if(result.getContents() == null) {
                Toast.makeText(getActivity(), "You cancelled the scanning", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Result " + result.getContents(), Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // The location client and the map are set up again on every resume, so each return to this
        // screen runs a new location lookup and search.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        final SupportMapFragment mapFragment =  (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null) {
            // The map arrives asynchronously; googleMap stays null until this callback runs, which
            // is why showMapAt checks it.
            mapFragment.getMapAsync(googleMap -> {
                this.googleMap = googleMap;
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // The built-in location dot is off; the user is shown by the "It's Me !" marker
                // that the drawing methods add.
                this.googleMap.setMyLocationEnabled(false);
                this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                this.googleMap.getUiSettings().setCompassEnabled(true);
                this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
                this.googleMap.getUiSettings().setZoomGesturesEnabled(true);

                // With permission, the AirLocation chain starts; without it, the dialog offers to
                // start it.
                if (Utils.checkLocationPermissions(getActivity())) {
                    startAirLocation();
                } else {
                    showLocationPermissionDialog();
                }
            });
        }
        else {
            Timber.e("mapFragment is null");
        }
    }
}
