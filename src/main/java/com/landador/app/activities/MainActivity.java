package com.landador.app.activities;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.beans.ApplicationData;
import com.landador.app.beans.Category;
import com.landador.app.beans.Place;
import com.landador.app.beans.PlaceDetail;
import com.landador.app.enums.CampaignMode;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.auth.SignWithPhoneFragment;
import com.landador.app.fragments.campaigns.CampaignsListFragment;
import com.landador.app.fragments.friends.FriendsContactFragment;
import com.landador.app.fragments.friends.FriendsMyFriendsFragment;
import com.landador.app.fragments.friends.FriendsPageFragment;
import com.landador.app.fragments.notifications.NotificationsFragment;
import com.landador.app.fragments.places.MapPlacesFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.fragments.places.PlacesPageFragment;
import com.landador.app.fragments.places.WifiQrLoadingFragment;
import com.landador.app.fragments.profile.ProfileFragment;
import com.landador.app.fragments.wifi.WifiPageFragment;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.interfaces.OnFragmentOpenedInterface;
import com.landador.app.interfaces.SearchContact;
import com.landador.app.interfaces.SearchFriend;
import com.landador.app.interfaces.SendCryptedData;
import com.landador.app.interfaces.SendFiltersToMap;
import com.landador.app.interfaces.WifiConnectChange;
import com.landador.app.repositories.application.ApplicationRepository;
import com.landador.app.repositories.events.EventsRepository;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BottomMenuHelper;
import com.landador.app.utils.ConnectivityNetworkCallback;
import com.landador.app.utils.DataSec;
import com.landador.app.utils.DriveFileDownloader;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsRequest;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.qrcode.ScanQRCodeFragment;
import com.landador.app.utils.svg.GlideApp;
import com.landador.app.utils.svg.SvgSoftwareLayerSetter;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed.ConnectPlaceListener;
import unnamed.CryptedWifiImageListener;
import unnamed.EventDetailListener;
import unnamed.MeResponseListener;
import unnamed.RefreshTimerTask;
import unnamed.UpdateDeviceListener;
import unnamed.WelcomeBackImageListener;

/**
 * Besides its own screens, the activity acts as the receiver for several fragment callbacks:
 * friend and contact search, map filters, opening state of the navigation, crypted connect links,
 * back presses and network changes.
 */
public class MainActivity extends FragmentActivity implements SearchFriend, SearchContact, SendFiltersToMap, OnFragmentOpenedInterface, SendCryptedData, OnBackpressed, WifiConnectChange {

    public static HashMap<String, Uri> parcelableURI = new HashMap<>();

    /**
     * Set in onAttachFragment to the most recently attached fragment that implements
     * WifiConnectChange; each such attach replaces the previous one, and it stays null until one
     * attaches.
     */
    public WifiConnectChange wifiConnectChangeListener;
    public Application app;
    public BottomNavigationView bottomNavigation;
    /**
     * Both counts are reset to 0 by onNavigationItemSelected when their tab is chosen, and the
     * badge is removed only when the count was nonzero.
     */
    public int campaignBadgeCount = 0;
    public int notifsBadgeCount = 0;
    /**
     * Built once in onCreate with a crossfade and an SvgSoftwareLayerSetter listener; the logo is
     * loaded through it, and it stays public so other code can reuse the same SVG pipeline.
     */
    public RequestBuilder<PictureDrawable> svgRequestBuilder;
    public ApplicationRepository applicationRepository;
    public PlaceRepository placeRepository;
    public SharedPreferences sharedPreferences;
    /**
     * Stays null until a JWT exchange succeeds, so onStart and onStop do nothing with it before
     * sign-in completes.
     */
    public Timer refreshTimer = null;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * These flags keep their false default until the remote config fetch succeeds, so a getter
     * called before then, or after a failed fetch, reports false.
     */
    public boolean externalLinksEnabled = false;
    public boolean desktopConnectEnabled = false;
    public boolean externalLinksHighlighted = false;
    /**
     * Both stay 0.0 until remote config fills them; the quality is held as a fraction and
     * getImageCompressQuality scales it to a percentage.
     */
    public double imageWidth, imageCompressQuality;
    /**
     * mode comes from the launch intent and, when nonempty, makes onCreate open the QR scanner and
     * goBack return to SplashActivity; myId is the stored "id" preference, empty when none was
     * saved, and is re-read on every navigation selection.
     */
    public String phoneNumber, mode, myId, bodyFragment;
    public SavedStateViewModel viewModel;
    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Holds the last file written by handleFilesFromDrive; each download overwrites it, so after
     * several files only the last one remains.
     */
    public Uri downloadedFile;

    /**
     * Builds a full-screen popup asking to connect to the place's wifi. Tapping connect checks the
     * wifi state; if wifi is on, the popup closes and, unless Utils.isSameSSID holds, a
     * WifiQrLoadingFragment dialog opens with the payload, place id and name. If wifi is off,
     * UtilsRequest.enableWifi is called and the popup stays open. Closing the popup also calls
     * authenticate.
     */
    public static void showCryptedWifiPopup(MainActivity mainActivity, Place place, View view, String payload) {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupLayout = inflater.inflate(R.layout.crypted_wifi_connection, null);
        TextView container_title = popupLayout.findViewById(R.id.container_title);
        TextView container_details = popupLayout.findViewById(R.id.container_details);
        TextView wifi_connection_crypted = popupLayout.findViewById(R.id.wifi_connection_crypted);
        String connection_confirmation_message = mainActivity.getString(R.string.qrconnect_connection_confirmation_message);
        container_title.setText(place.getName());
        container_details.setText(connection_confirmation_message);

        ImageView wifi_connection_image = popupLayout.findViewById(R.id.wifi_connection_image);

        // With a picture URL, Glide loads it cropped to a circle into the image view, falling back
        // to the onboarding2 drawable on error; the listener receives the popup layout and the
        // image view.
        if (!TextUtils.isEmpty(place.getPicture())) {
            GlideApp.with(wifi_connection_image.getContext())
                    .load(place.getPicture())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new CryptedWifiImageListener(mainActivity, popupLayout, wifi_connection_image))
                    .error(R.drawable.onboarding2)
                    .apply(RequestOptions.circleCropTransform())
                    .into(wifi_connection_image);
        } else {
            // Without a picture, the image and progress views are hidden and a text placeholder
            // shows the place's initials on the category's colour.
            wifi_connection_image.setVisibility(View.GONE);
            popupLayout.findViewById(R.id.progress).setVisibility(View.GONE);
            popupLayout.findViewById(R.id.empty_picture).setVisibility(View.VISIBLE);

            Category placeCategory = Utils.getCategoryFromType(place.getTypes());
            // The category colour is stored without a leading hash, so "FF8800" becomes "#FF8800";
            // Color.parseColor throws IllegalArgumentException for any string that is not a valid
            // colour.
            popupLayout.findViewById(R.id.empty_picture).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + placeCategory.getBackground_color())));

            ((TextView) popupLayout.findViewById(R.id.empty_picture)).setText(Utils.firstCharOfWords(place.getName()));
        }

        // MATCH_PARENT in both dimensions makes the popup cover the whole window.
        PopupWindow popupWindow = new PopupWindow(
                popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow.setElevation(5.0f);
        ImageView wifi_connection_cancel = popupLayout.findViewById(R.id.close_wifi_connection);

        wifi_connection_crypted.setOnClickListener((View v) -> {
            // stateWifi reports through the callback whether wifi is currently enabled; the popup
            // only closes on the enabled path.
            UtilsRequest.stateWifi(mainActivity, (boolean connected) -> {
                if (connected) {
                    popupWindow.dismiss();
                    // When Utils.isSameSSID holds, the popup has already closed and no loading
                    // dialog opens, so nothing further happens.
                    if (!Utils.isSameSSID(mainActivity)) {

                        WifiQrLoadingFragment fragment = new WifiQrLoadingFragment();
                        Bundle args = new Bundle();
                        args.putString("payload", payload);
                        args.putString("id_place", place.getId());
                        args.putString("placeName", place.getName());
                        fragment.setArguments(args);
                        // DialogFragment.show with a transaction adds the dialog under the tag
                        // "WifiQrLoadingFragment" and commits that transaction itself.
                        fragment.show(mainActivity.getSupportFragmentManager().beginTransaction(), "WifiQrLoadingFragment");
                    }
                } else {
                    UtilsRequest.enableWifi(mainActivity);
                }
            });
        });
        // Closing calls authenticate, the same sign-in chain onCreate starts for an ordinary
        // launch.
        wifi_connection_cancel.setOnClickListener(v -> {
            popupWindow.dismiss();
            mainActivity.authenticate();
        });
        // The view only supplies the window to attach to; the popup is centred with no offset.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows a full-screen welcome-back popup for a place, using the same picture or initials logic
     * as the wifi popup. Its visit button opens the place detail and its close button only
     * dismisses.
     */
    public static void showWelcomeBackPopup(MainActivity mainActivity, View view, Place place) {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupLayout = inflater.inflate(R.layout.wifi_connection, null);
        TextView wifi_connection_visit_page = popupLayout.findViewById(R.id.wifi_connection_visit_page);
        TextView wifi_connection_details = popupLayout.findViewById(R.id.wifi_connection_details);
        String alertMessage = mainActivity.getString(R.string.place_welcome_back_description);
        // The localized message must contain "%s" with text after it: String.split drops trailing
        // empty parts, so a message ending in "%s" yields one element and index 1 would throw. For
        // "Welcome back to %s, enjoy!" the view shows "Welcome back to ", the bold name plus a
        // space, then ", enjoy!".
        String[] splitMessage = alertMessage.split("%s");
        wifi_connection_details.setText("");
        wifi_connection_details.setText(splitMessage[0]);
        wifi_connection_details.append(Html.fromHtml("<b>" + place.getName() + "</b> "));
        wifi_connection_details.append(splitMessage[1]);
        ImageView wifi_connection_image = popupLayout.findViewById(R.id.wifi_connection_image);
        if (!TextUtils.isEmpty(place.getPicture())) {
            GlideApp.with(wifi_connection_image.getContext())
                    .load(place.getPicture())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new WelcomeBackImageListener(mainActivity, popupLayout, wifi_connection_image))
                    .error(R.drawable.onboarding2)
                    .apply(RequestOptions.circleCropTransform())
                    .into(wifi_connection_image);
        } else {
            wifi_connection_image.setVisibility(View.GONE);
            popupLayout.findViewById(R.id.progress).setVisibility(View.GONE);
            popupLayout.findViewById(R.id.empty_picture).setVisibility(View.VISIBLE);

            Category placeCategory = Utils.getCategoryFromType(place.getTypes());
            popupLayout.findViewById(R.id.empty_picture).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + placeCategory.getBackground_color())));

            ((TextView) popupLayout.findViewById(R.id.empty_picture)).setText(Utils.firstCharOfWords(place.getName()));
        }
        PopupWindow popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow.setElevation(5.0f);
        ImageView wifi_connection_cancel = popupLayout.findViewById(R.id.close_wifi_connection);

        // Visiting closes the popup first, then openPlaceDetail fetches the detail and opens it.
        wifi_connection_visit_page.setOnClickListener((View v) -> {
            popupWindow.dismiss();
            mainActivity.openPlaceDetail(place.getId());
        });
        // Unlike the wifi popup, closing here does not call authenticate.
        wifi_connection_cancel.setOnClickListener(v -> popupWindow.dismiss());
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Forwards a connectivity change to the fragment registered in onAttachFragment; with no such
     * fragment the change is dropped.
     */
    @Override
    public void connected(boolean connectedToNetwork, FragmentActivity activity) {
        if (wifiConnectChangeListener != null) {
            wifiConnectChangeListener.connected(connectedToNetwork, activity);
        }
    }

    /**
     * Fetches the light form of a place and shows the welcome-back popup over the given view.
     */
    public void displayAlertMessage(View view, String placeId) {
        // On error no popup is shown.
        placeRepository.light(placeId, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
            }

            @Override
            public void onResponse(Object object) {
                // The cast relies on the light request returning a Place object.
                Place place = (Place) object;
                showWelcomeBackPopup(MainActivity.this, view, place);
            }
        });
    }

    /**
     * Hides the keyboard, then picks one of three outcomes. With a launch mode set, or the phone
     * sign-in screen visible, back restarts SplashActivity and finishes this activity. With 0 or 1
     * back stack entries the activity finishes, so the first screen is never popped into an empty
     * container. Otherwise one entry is popped.
     */
    public final void goBack() {
        UtilsView.hideSoftKeyboard(MainActivity.this);
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        Fragment currentFragment = Utils.getVisibleFragment(MainActivity.this);
        if ((mode != null && !mode.isEmpty()) || currentFragment instanceof SignWithPhoneFragment) {
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else if (backStackCount <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Remote config supplies a fraction, so 0.8 is returned as 80.0; before a successful fetch it
     * returns 0.0.
     */
    public double getImageCompressQuality() {
        return imageCompressQuality * 100;
    }

    public double getImageWidthValue() {
        return imageWidth;
    }

    /**
     * Exchanges a Firebase ID token for the server's own tokens, sending the device's ANDROID_ID
     * and the stored phone number with it. Any error logs the user out. On success the tokens are
     * saved, the profile is requested through MeResponseListener with the onboarded flag, device
     * details are sent once the messaging token arrives, and the refresh timer starts.
     */
    public void getJWTFromServer(String token, String phone_number) {
        String AndroidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        applicationRepository.getJWTFromServer(AndroidId, token, phone_number, new DataObjectListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onError(String message) {
                Timber.e(message);
                UtilsRequest.logOut(MainActivity.this);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onResponse(Object object) {
                ApplicationData applicationData = (ApplicationData) object;
                // A null response stores nothing, requests nothing and starts no timer.
                if (applicationData != null) {
                    String token = applicationData.getToken();
                    String refreshToken = applicationData.getRefreshToken();
                    boolean onBoarded = applicationData.isOnBoarded();
                    Timber.d("ONBOARDED :%s", onBoarded);
                    Timber.d("MY_ID :%s", myId);

                    DataSec.getEncryptedSharedPreferences(MainActivity.this).edit().putString("token", token).apply();
                    DataSec.getEncryptedSharedPreferences(MainActivity.this).edit().putString("refreshToken", refreshToken).apply();
                    applicationRepository.me(new MeResponseListener(MainActivity.this, onBoarded));
                    // The carrier name is read now and captured by the lambda, which runs later
                    // when the messaging token task completes.
                    String networkOperatorName = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> updateDeviceInfo(networkOperatorName, task));
                    refreshTimer = new Timer();
                    // The task gets the activity, not this anonymous listener. The task starts
                    // at once and repeats every 10000 ms (10 s) until onStop cancels the timer.
                    refreshTimer.scheduleAtFixedRate(new RefreshTimerTask(MainActivity.this), 0, 10000);
                }
            }
        });
    }

    public BottomNavigationView getNavigation() {
        return bottomNavigation;
    }

    /**
     * Fetches a place's detail and opens PlaceDetailFragment with the caller's bundle, adding
     * "placeType". Ownership is a case-insensitive comparison of the owner id with myId: an owner
     * "AB12" matches a stored id "ab12". A null detail or null place opens nothing. The bundle is
     * changed in place, and the passed activity hosts the fragment.
     */
    public void getPlace(String idPlace, Bundle bundle, MainActivity mainActivity) {
        placeRepository.detail(idPlace, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
            }

            @Override
            public void onResponse(Object object) {
                PlaceDetail placeDetail = (PlaceDetail) object;
                if (placeDetail != null) {
                    if (placeDetail.getPlace() != null) {
                        String idUser = placeDetail.getPlace().getOwner();
                        Fragment fragment = new PlaceDetailFragment();

                        // With no stored id, myId is empty and matches only an empty owner id, so
                        // the place opens as FOLLOWED.
                        if (idUser.equalsIgnoreCase(myId)) {
                            bundle.putSerializable("placeType", PlaceMode.OWNED);
                        } else {
                            bundle.putSerializable("placeType", PlaceMode.FOLLOWED);
                        }
                        fragment.setArguments(bundle);
                        app.setRightFragment(mainActivity, fragment, R.id.fragment_container);
                    }
                }
            }
        });
    }


    /**
     * Creates the view model lazily; since onCreate already sets it, this normally returns that
     * same instance.
     */
    public SavedStateViewModel getVm() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this)).get(SavedStateViewModel.class);
        }
        return viewModel;
    }

    /**
     * Makes the white status bar and visible navigation that screens opened from a notification
     * expect, then removes the notification that launched the activity. The navigation slides back
     * in only when it is GONE, the same as onShow.
     */
    public final void restoreNavigationAndClearNotification() {
        UtilsView.setStatusBarColor(this, R.color.white);

        FrameLayout navigation = findViewById(R.id.bottom_navigation);
        if (navigation != null) {
            if (navigation.getVisibility() == View.GONE) {
                navigation.clearAnimation();
                navigation.animate().translationY(0).setDuration(300);
                navigation.setVisibility(View.VISIBLE);
            }
        }
        // Without a "notificationId" extra the default 1 is used, so the notification with id 1 is
        // cancelled.
        int notificationId = getIntent().getIntExtra("notificationId", 1);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Gathers the picked URIs, several from ClipData when multiple items were chosen or the single
     * getData URI otherwise, and downloads each into the app's external Pictures directory.
     * runOnUiThread runs the download at once when called on the main thread and queues it
     * otherwise. An IOException is logged, the loop moves on, and downloadedFile keeps its
     * previous value.
     */
    public Uri handleFilesFromDrive(@NonNull Intent resultData) {
        List<Uri> listUris = new ArrayList<>();
        ClipData clipData = resultData.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                listUris.add(uri);
            }
        } else {
            Uri uri = resultData.getData();
            listUris.add(uri);
        }

        // When the external Pictures directory is unavailable nothing is downloaded, and the
        // previous downloadedFile, possibly null, is returned.
        if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null)
            for (int i = 0; i < listUris.size(); i++) {
                String destinationPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
                // The lambda can only capture effectively final values, so the loop index is
                // copied first.
                int finalI = i;
                runOnUiThread(() -> {
                    try {
                        downloadedFile = DriveFileDownloader.downloadFile(MainActivity.this, listUris.get(finalI), destinationPath);
                    } catch (IOException e) {
                        Utils.handleLog(e);
                    }
                });
            }
        return downloadedFile;
    }

    public boolean isDesktopConnectEnabled() {
        return desktopConnectEnabled;
    }

    public boolean isExternalLinksEnabled() {
        return externalLinksEnabled;
    }

    public boolean isExternalLinksHighlighted() {
        return externalLinksHighlighted;
    }

    /**
     * Each attached fragment that implements WifiConnectChange becomes the single receiver of
     * connected calls, replacing any earlier one.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof WifiConnectChange) {
            wifiConnectChangeListener = (WifiConnectChange) fragment;
        }
    }

    /**
     * The system back key and the OnBackpressed callback onPress both go through goBack, so they
     * behave the same.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The view model is created before anything else reads it through getVm.
        viewModel = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this)).get(SavedStateViewModel.class);

        applicationRepository = new ApplicationRepository(this);
        placeRepository = new PlaceRepository(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityNetworkCallback(this).build();
        app = ((Application) getApplication());
        // init remote config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // The XML defaults apply inside remote config, but the fields below are copied only on a
        // successful fetch; after a failure they keep false and 0.0.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The fetch is asynchronous, so the flags and image settings change some time after
        // onCreate returns, and code reading them in between sees the defaults.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        externalLinksEnabled = remoteConfig.getBoolean("is_external_links_enabled");
                        desktopConnectEnabled = remoteConfig.getBoolean("is_desktop_connect_enabled");
                        externalLinksHighlighted = remoteConfig.getBoolean("is_external_links_highlighted");
                        imageWidth = remoteConfig.getDouble("upload_image_width");
                        imageCompressQuality = remoteConfig.getDouble("upload_image_compression_quality");
                    } else {
                        Timber.e("Fetch failed");
                    }
                });

        // registerDefaultNetworkCallback exists only from API 24, and onDestroy unregisters under
        // the same check so the two stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        mode = getIntent().getStringExtra("mode");
        String idFriend = getIntent().getStringExtra("idFriend");
        String pushNotificationPlaceId = getIntent().getStringExtra("id_place");
        String idEvent = getIntent().getStringExtra("idEvent");
        String pushNotificationType = getIntent().getStringExtra("type");
        String placeName = getIntent().getStringExtra("placeName");

        Timber.d("notification : %s", getIntent().getExtras());

        // This private preferences file holds the phone number and user id read here, and the
        // "id_place" written by handleConnectLink.
        sharedPreferences = getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        phoneNumber = sharedPreferences.getString("phoneNumber", "");
        myId = sharedPreferences.getString("id", "");

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);

        svgRequestBuilder = GlideApp.with(this)
                .as(PictureDrawable.class)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new SvgSoftwareLayerSetter());
        // An android.resource URI lets Glide load the raw SVG logo through the same pipeline as
        // remote images.
        Uri uriLogo = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.logo);

        svgRequestBuilder.load(uriLogo).into((ImageView) findViewById(R.id.landador_logo));

        Uri data = getIntent().getData();

        // Only the first matching branch runs, in this order: friend id, event id, type "PNC" (any
        // case), place id with another type, deep link, place name, empty mode, nonempty mode. An
        // intent carrying both idFriend and idEvent opens only the friends page. Only the
        // place-name and empty-mode branches start sign-in.
        if (idFriend != null && !idFriend.isEmpty()) {
            openFriendFromNotif();
        } else if (idEvent != null && !idEvent.isEmpty()) {
            openEventFromNotif(idEvent);
        } else if (pushNotificationType != null && !pushNotificationType.isEmpty() && pushNotificationType.equalsIgnoreCase("PNC")) {
            restoreNavigationAndClearNotification();
            Bundle bundle = new Bundle();
            bundle.putSerializable("mode", CampaignMode.CAMPAIGN);
            Fragment fragment = new CampaignsListFragment();
            fragment.setArguments(bundle);
            app.setRightFragment(MainActivity.this, fragment, R.id.fragment_container);
        } else if (pushNotificationPlaceId != null && !pushNotificationPlaceId.isEmpty() && pushNotificationType != null && !pushNotificationType.isEmpty() && !pushNotificationType.equalsIgnoreCase("PNC")) {
            openPlaceFromNotif(pushNotificationPlaceId, pushNotificationType);
        } else if (data != null) {
            Timber.d("deepLink : %s", data.toString());
            String deepLink = data.toString();
            // A link containing "event/" is routed here first; the id follows that segment.
            if (deepLink.contains("event/")) {
                String idEventDeep = deepLink.split("event/")[1];
                Timber.d("idEvent %s", idEventDeep);
                Bundle bundle = new Bundle();
                bundle.putString("id_event", idEventDeep);
                new EventsRepository(getApplicationContext()).detail(idEventDeep, new EventDetailListener(MainActivity.this, bundle));
            } else if (deepLink.contains("connect")) {
                handleConnectLink(deepLink);
            } else if (deepLink.contains("place/")) {
                // Everything after the first "place/" becomes the id, so ".../place/42" gives
                // "42"; any trailing path or query would stay in the id.
                String idPlaceDeep = deepLink.split("place/")[1];
                Timber.d("idPlace %s", idPlaceDeep);
                Bundle bundle = new Bundle();
                bundle.putString("id_place", idPlaceDeep);
                UtilsView.setStatusBarColor(MainActivity.this, R.color.white);
                Fragment fragment = new PlaceDetailFragment();
                fragment.setArguments(bundle);
                app.setRightFragment(MainActivity.this, fragment, R.id.fragment_container);
            }
        } else if (placeName != null && !placeName.isEmpty()) {
            // Sign-in starts at once, and 1500 ms later the welcome-back popup is shown over the
            // content view for the place id from the intent, so it appears above whatever screen
            // sign-in has opened.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                View view = getWindow().getDecorView().findViewById(android.R.id.content);
                displayAlertMessage(view, pushNotificationPlaceId);
            }, 1500);
            authenticate();
        } else if (mode == null || mode.isEmpty()) {
            authenticate();
        } else if (mode != null && !mode.isEmpty()) {
            // A nonempty mode opens the QR scanner with the user id, and no sign-in is started.
            UtilsView.setStatusBarColor(this, R.color.white);
            Fragment fragment = new ScanQRCodeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("id", myId);
            fragment.setArguments(bundle);
            ((Application) getApplication()).setRightFragment(this, fragment, R.id.fragment_container);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    /**
     * Slides the navigation down by its own height over 300 ms; it acts only while the bar is
     * VISIBLE, so repeated calls do nothing.
     */
    @Override
    public void onHide() {
        FrameLayout navigation = findViewById(R.id.bottom_navigation);
        if (navigation != null) {
            if (navigation.getVisibility() == View.VISIBLE) {
                navigation.clearAnimation();
                navigation.animate().translationY(navigation.getHeight()).setDuration(300);
                navigation.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPress() {
        goBack();
    }

    @Override
    public void onShow() {
        FrameLayout navigation = findViewById(R.id.bottom_navigation);
        if (navigation != null) {
            if (navigation.getVisibility() == View.GONE) {
                navigation.clearAnimation();
                navigation.animate().translationY(0).setDuration(300);
                navigation.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from the background, the refresh timer that onStop cancelled starts again.
        if (refreshTimer != null) {
            // Cancelling an already cancelled Timer has no effect; the new Timer is needed because
            // a cancelled one rejects further scheduling.
            refreshTimer.cancel();
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new RefreshTimerTask(this), 0, 10000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer exists only after a successful JWT exchange. A cancelled Timer cannot be
        // rescheduled, so onStart creates a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Same event lookup as the deep-link path, but first restores the navigation and clears the
     * notification; EventDetailListener receives the bundle with "id_event".
     */
    public void openEventFromNotif(String idEvent) {
        restoreNavigationAndClearNotification();
        Bundle bundle = new Bundle();
        bundle.putString("id_event", idEvent);
        new EventsRepository(getApplicationContext()).detail(idEvent, new EventDetailListener(MainActivity.this, bundle));
    }

    /**
     * Opens the friends page with empty arguments after restoring the navigation and clearing the
     * notification.
     */
    public void openFriendFromNotif() {
        restoreNavigationAndClearNotification();
        Bundle bundle = new Bundle();
        Fragment fragment = new FriendsPageFragment();
        fragment.setArguments(bundle);
        app.setRightFragment(MainActivity.this, fragment, R.id.fragment_container);
    }

    /**
     * A "WRR" type, compared in any case, opens WifiPageFragment directly with the place id; any
     * other type goes through getPlace, which fetches the detail to choose OWNED or FOLLOWED.
     */
    public void openPlaceFromNotif(String pushNotificationPlaceId, String pushNotificationType) {
        restoreNavigationAndClearNotification();
        Bundle bundle = new Bundle();
        bundle.putString("id_place", pushNotificationPlaceId);
        if (!pushNotificationType.equalsIgnoreCase("WRR")) {
            getPlace(pushNotificationPlaceId, bundle, MainActivity.this);

        } else {
            Fragment fragment = new WifiPageFragment();
            fragment.setArguments(bundle);
            app.setRightFragment(MainActivity.this, fragment, R.id.fragment_container);
        }
    }

    /**
     * Re-reads the user id on each selection so a sign-in after onCreate is reflected, and passes
     * it to every tab as "id". The campaign and notification tabs also clear their badge.
     * Returning true for the five known ids marks the item as selected; any other id returns
     * false.
     */
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        myId = sharedPreferences.getString("id", "");

        Bundle bundle = new Bundle();
        bundle.putString("id", myId);
        switch (item.getItemId()) {
            case R.id.campaign_icon:
                Fragment fragment = new CampaignsListFragment();

                bundle.putSerializable("mode", CampaignMode.CAMPAIGN);
                fragment.setArguments(bundle);
                app.loadLeftFragment(MainActivity.this, fragment);
                if (campaignBadgeCount != 0) {
                    campaignBadgeCount = 0;
                    BottomMenuHelper.removeBadge(bottomNavigation, R.id.campaign_icon);
                }
                return true;
            case R.id.profile_icon:
                Fragment profile_fragment = new ProfileFragment();
                profile_fragment.setArguments(bundle);
                app.setRightFragment(MainActivity.this, profile_fragment, R.id.fragment_container);
                return true;
            case R.id.notifs_icon:
                Fragment notifs_fragment = new NotificationsFragment();
                notifs_fragment.setArguments(bundle);
                app.loadRightFragment(MainActivity.this, notifs_fragment);
                if (notifsBadgeCount != 0) {
                    notifsBadgeCount = 0;
                    BottomMenuHelper.removeBadge(bottomNavigation, R.id.notifs_icon);
                }
                return true;
            case R.id.place_icon:
                Fragment placeFragment = new PlacesPageFragment();
                placeFragment.setArguments(bundle);
                app.loadLeftFragment(MainActivity.this, placeFragment);
                return true;
            case R.id.explore_icon:
                Fragment mapFragment = new MapPlacesFragment();
                mapFragment.setArguments(bundle);
                app.setLeftFragment(MainActivity.this, mapFragment, R.id.fragment_container);
                return true;
        }
        return false;
    }

    /**
     * Sends the device's details and messaging registration token to the server. A failed token
     * task is logged and nothing is sent. The locale is Locale.toString, such as "en_US", and
     * osVersion is the SDK level as text, such as "33". A JSONException is logged, and the object
     * is still sent with whatever fields were put before it.
     */
    public void updateDeviceInfo(String network, Task<String> tokenTask) {
        if (!tokenTask.isSuccessful()) {
            Timber.e(tokenTask.getException(), "failed %s%s");
            return;
        }
        String regToken = tokenTask.getResult();
        JSONObject object = new JSONObject();
        try {
            object.put("appVersion", String.valueOf(1294));
            object.put("brand", Build.MANUFACTURER);
            object.put("carrier", network);
            object.put("deviceRegistrationToken", regToken);
            object.put("locale", Locale.getDefault().toString());
            object.put("model", Build.MODEL);
            object.put("os", "Android");
            object.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        } catch (JSONException e) {
            Utils.handleLog(e);
        }
        Timber.d(object.toString());

        applicationRepository.updateDevice(object, new UpdateDeviceListener(this));
    }

    /**
     * A signed-in Firebase user gets a freshly refreshed ID token (true forces the refresh), which
     * getJWTFromServer exchanges with the stored phone number. If the token request fails, the
     * user is logged out and the phone sign-in screen opens; with no user, that screen opens
     * directly.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final void authenticate() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser current_user = firebaseAuth.getCurrentUser();
        if (current_user != null) {
            current_user.getIdToken(true).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    getJWTFromServer(token, phoneNumber);
                } else {
                    Timber.e(" 1 :%s", task.getException().getMessage());
                    UtilsRequest.logOut(this);
                    app.setRightFragment(this, new SignWithPhoneFragment(), R.id.fragment_container);
                }
            });
        } else {
            app.setRightFragment(MainActivity.this, new SignWithPhoneFragment(), R.id.fragment_container);
        }
    }

    /**
     * A crypted connect link delivered by a fragment is handled exactly like a "connect" deep link
     * in onCreate.
     */
    @Override
    public void toMain(String deeplink) {
        handleConnectLink(deeplink);
    }

    @Override
    public void toMapFilters() {
        // Requires the map fragment to be in the manager under the tag "MapPlacesFragment";
        // otherwise the lookup returns null and the call throws.
        MapPlacesFragment mapFragment = (MapPlacesFragment) getSupportFragmentManager().findFragmentByTag("MapPlacesFragment");
        mapFragment.displayFiltersOnMap();
    }

    /**
     * Reads the place name from query parameter "n" and the payload from "p", stores the extracted
     * place id under "id_place", then fetches the light place data. ConnectPlaceListener receives
     * the content view, payload, id and name.
     */
    public final void handleConnectLink(String deepLink) {
        Uri uri = Uri.parse(deepLink);
        String placeName = uri.getQueryParameter("n");
        String payload = uri.getQueryParameter("p");
        // Takes the text between "place/" and "/connect". "…/place/42/connect?n=Cafe&p=abc" gives
        // "42". A link without "place/" names no place, and nothing is opened.
        if (!deepLink.contains("place/")) return;
        String idPlaceDeep = deepLink.split("place/")[1].split("/connect")[0];
        Timber.d("idPlace %s", idPlaceDeep);
        // The place id is saved before the request, so it is stored even when the fetch later
        // fails.
        sharedPreferences.edit().putString("id_place", idPlaceDeep).apply();
        Timber.d("placeName %s", placeName);
        Timber.d("payload %s", payload);
        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        placeRepository.light(idPlaceDeep, new ConnectPlaceListener(this, view, payload, idPlaceDeep, placeName));
    }

    /**
     * Fetches a place's detail through a repository built on the application context and opens
     * PlaceDetailFragment with the id and "placeType". Unlike getPlace, it builds a fresh bundle
     * and decides ownership with Utils.isOwner. A null place opens nothing.
     */
    public final void openPlaceDetail(String idPlaceDeep) {
        new PlaceRepository(this.getApplicationContext()).detail(idPlaceDeep, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
            }

            @Override
            public void onResponse(Object object) {
                PlaceDetail placeDetail = (PlaceDetail) object;
                Place place = placeDetail.getPlace();
                if (place != null) {
                    Fragment fragment = new PlaceDetailFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("id_place", idPlaceDeep);
                    // Owned only when the owner id is the user's own, as on the other screens.
                    if (place.getOwner() != null && Utils.isOwner(place.getOwner(), MainActivity.this)) {
                        bundle.putSerializable("placeType", PlaceMode.OWNED);
                    } else {
                        bundle.putSerializable("placeType", PlaceMode.FOLLOWED);
                    }
                    fragment.setArguments(bundle);
                    app.setRightFragment(MainActivity.this, fragment, R.id.fragment_container);
                }
            }
        });
    }

    /**
     * Relies on the friends page being in the manager under the tag "FriendsPageFragment" with the
     * contacts list as its second child fragment; with fewer than two children, get(1) throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void valueContact(String contact) {
        FriendsContactFragment fragContact = (FriendsContactFragment) getSupportFragmentManager()
                .findFragmentByTag("FriendsPageFragment")
                .getChildFragmentManager().getFragments()
                .get(1);
        if (fragContact != null) {
            fragContact.getSearchedValue(contact);
        }
    }

    /**
     * Same lookup as valueContact, but the friends list must be the page's first child fragment.
     */
    @Override
    public void valueFriend(String friend) {
        FriendsMyFriendsFragment fragFriends = (FriendsMyFriendsFragment) getSupportFragmentManager()
                .findFragmentByTag("FriendsPageFragment")
                .getChildFragmentManager().getFragments()
                .get(0);
        if (fragFriends != null) {
            fragFriends.getSearchedValue(friend);
        }
    }

}
