/*
 * Shows one place's detail screen. A list header holds the place's contact details, follow and
 * Wi-Fi buttons and entry points to campaigns, events, posts, notifications and Wi-Fi requests,
 * and PlaceRepository.detail fetches the data that PlaceDetailResponseListener writes back into
 * this fragment's public fields and views. The code relies on the lifecycle order: onAttach sets
 * the host listeners, onCreate creates the shared preferences and the repository, and onCreateView
 * reads the arguments, binds views and sends the first request. While the fragment is resumed, a
 * Timer polls the place status every five seconds through StatusCallback until onStop cancels it.
 * Taps pass placeId, isPrivate, placeMode and place on to the next screen through buildArguments.
 */
package com.landador.app.fragments.places;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.landador.app.Application;
import com.landador.app.Constants;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Place;
import com.landador.app.beans.QRPayload;
import com.landador.app.enums.CampaignMode;
import com.landador.app.enums.PlaceMode;
import com.landador.app.enums.PostMode;
import com.landador.app.fragments.campaigns.CampaignsPlaceListFragment;
import com.landador.app.fragments.events.EventsPlaceListFragment;
import com.landador.app.fragments.notifications.NotificationPlaceFragment;
import com.landador.app.fragments.posts.AddNewPostFragment;
import com.landador.app.fragments.posts.PostsFragment;
import com.landador.app.fragments.wifi.WifiPageFragment;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.interfaces.OnFragmentOpenedInterface;
import com.landador.app.interfaces.WifiConnectChange;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.ReportPopUp;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsRequest;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.qrcode.GenerateQRCodeFragment;
import com.landador.app.utils.svg.GlideApp;
import com.landador.app.utils.wifi.WifiHelper;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

import unnamed.StringHelpers;
import unnamed.FollowCallback;
import unnamed.StatusCallback;
import unnamed.UnfollowCallback;

/**
 * Implementing WifiConnectChange gives this fragment a connected() callback for reported Wi-Fi
 * connections.
 */
public class PlaceDetailFragment extends Fragment implements WifiConnectChange
{
    /**
     * Starts as an empty string so the SSID comparison in connected() and the connect and
     * disconnect calls have a non-null value before the response sets it from place.getWifi(). It
     * stays empty for a place without Wi-Fi data.
     */
    public String wifiSsid = "";
    /**
     * Null until the detail response finds Wi-Fi data on the place.
     */
    public String wifiPassword;
    public String placeId;
    /**
     * Defaults to false until the detail response replaces it with place.getPrivate(). The status
     * timer, onConnectClick and buildArguments read whatever value it holds when they run.
     */
    public Boolean isPrivate = false;
    /**
     * Compared case-insensitively with "allowed" in onConnectClick. The initial empty value counts
     * as not allowed.
     */
    public String wifiStatus = "";

    public LottieAnimationView loadingAnimation;

    public WifiHelper wifiHelper;
    public SharedPreferences sharedPrefs;

    // UI Elements
    public TextView connectWifiText;
    public TextView followText;
    public ImageView placeImage;
    public TextView titleText;
    public TextView addressText;
    public TextView phoneText;
    public TextView emailText;
    public TextView siteText;
    public TextView infoText;
    public ListView listView;
    /**
     * Read once from MainActivity in onCreateView. It picks the menu variants that include the BLE
     * entry.
     */
    public boolean desktopConnectEnabled;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View rootView;
    public View headerView;
    public View seeAllPostsView;
    /**
     * Null until the detail response arrives. The menu and delivery link handlers and
     * showWifiRequestDialog dereference it, so they rely on the response having arrived first.
     */
    public Place place;
    /**
     * Null until the response. onFollowClick treats null like false.
     */
    public Boolean following;
    public PlaceRepository placeRepository;
    public PopupMenu optionsMenu;
    public OnFragmentOpenedInterface fragmentOpenedListener;
    public OnBackpressed backPressListener;
    public ImageView openDeliveryLinkIcon;
    public ImageView openMenuLinkIcon;
    public TextView openDeliveryText;
    public TextView openMenuText;
    /**
     * Holds the status polling timer between onResume and onStop. It is null whenever no timer
     * runs.
     */
    public Timer refreshTimer = null;
    public ProgressBar progressBar;
    public PlaceMode placeMode;
    public ReportPopUp reportPopUp;
    /**
     * Collects analytics parameters (business, private, category) filled by the detail response
     * and sent with the external link events.
     */
    public Bundle placeExtras = new Bundle();

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Color status bar in white
        UtilsView.setStatusBarColor(getActivity(), R.color.white);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.place_detail, container, false);
        LayoutInflater inflaterHeader = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated on its own and added as a ListView header, so the place info
        // scrolls together with the posts below it.
        headerView = inflaterHeader.inflate(R.layout.header_place_detail, null, false);
        Menu bottomNavMenu = ((MainActivity) getActivity()).getNavigation().getMenu();
        // Index 1 is the second bottom navigation item. Checking it keeps the navigation bar in
        // step with this screen.
        bottomNavMenu.getItem(1).setChecked(true);
        listView = rootView.findViewById(R.id.list_view);
        // The header is added here, before the response calls setAdapter, which keeps it above the
        // post rows.
        listView.addHeaderView(headerView);
        reportPopUp = new ReportPopUp();

        Bundle arguments = getArguments();

        if (arguments != null)
        {
            // placeMode is null when the argument is missing. Later checks then treat the place as
            // not owned or skip mode-specific layout.
            placeMode = (PlaceMode) arguments.getSerializable("placeType");
            placeId = arguments.getString("id_place");
            Timber.d("id Place : %s", placeId);
            Timber.d("placeType : %s", placeMode);

            // sharedPrefs was created in onCreate, which runs before onCreateView, so it is
            // non-null here. Without arguments the stored id is left unchanged.
            sharedPrefs.edit().putString("id_place", placeId).apply();
        }

        // Initialize variables
        wifiHelper = new WifiHelper(getActivity());
        desktopConnectEnabled = ((MainActivity) getActivity()).isDesktopConnectEnabled();

        loadingAnimation = headerView.findViewById(R.id.progress_bar);
        progressBar = headerView.findViewById(R.id.progress);
        connectWifiText = headerView.findViewById(R.id.connect_wifi_place);
        followText = headerView.findViewById(R.id.follow_place);
        placeImage = headerView.findViewById(R.id.followed_place_image);
        // The title sits in the screen's top bar, so it is looked up in rootView rather than in
        // the header.
        titleText = rootView.findViewById(R.id.header_title);
        addressText = headerView.findViewById(R.id.followed_place_address);
        phoneText = headerView.findViewById(R.id.followed_place_phone);
        emailText = headerView.findViewById(R.id.followed_place_email);
        siteText = headerView.findViewById(R.id.followed_place_site);
        infoText = headerView.findViewById(R.id.followed_place_info);
        openDeliveryLinkIcon = headerView.findViewById(R.id.delivery_icon);
        openMenuLinkIcon = headerView.findViewById(R.id.menu_icon);
        openDeliveryText = headerView.findViewById(R.id.delivery_text);
        openMenuText = headerView.findViewById(R.id.menu_text);

        // With a null placeMode neither branch runs, and both containers keep the visibility from
        // the layout.
        if (placeMode != null)
            if (placeMode.equals(PlaceMode.OWNED))
            {
                headerView.findViewById(R.id.open_campaign).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.container_wifi_follow).setVisibility(View.GONE);
            }
            else
            {
                headerView.findViewById(R.id.open_campaign).setVisibility(View.GONE);
                headerView.findViewById(R.id.container_wifi_follow).setVisibility(View.VISIBLE);

                // Both the icons and the labels of the menu and delivery links take the same
                // colour, either highlighted or the normal icon colour.
                if (((MainActivity) getActivity()).isExternalLinksHighlighted())
                {
                    openDeliveryLinkIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark),
                            PorterDuff.Mode.SRC_IN);
                    openMenuLinkIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                    openDeliveryText.setTextColor(getResources().getColor(R.color.colorPrimaryDark, null));
                    openMenuText.setTextColor(getResources().getColor(R.color.colorPrimaryDark, null));
                }
                else
                {
                    openDeliveryLinkIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_icon), PorterDuff.Mode.SRC_IN);
                    openMenuLinkIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_icon), PorterDuff.Mode.SRC_IN);
                    openDeliveryText.setTextColor(getResources().getColor(R.color.color_icon, null));
                    openMenuText.setTextColor(getResources().getColor(R.color.color_icon, null));
                }
            }

        // White colour filter for the Lottie loading animation.
        SimpleColorFilter filter = new SimpleColorFilter(ContextCompat.getColor(getActivity(), R.color.white));

        // The "**" key path matches every layer of the animation, so the whole animation is
        // tinted.
        KeyPath keyPath = new KeyPath("**");

        LottieValueCallback<ColorFilter> callback = new LottieValueCallback<>(filter);

        loadingAnimation.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback);

        // fragmentOpenedListener was assigned in onAttach, which runs earlier, so it is non-null
        // here.
        fragmentOpenedListener.onShow();

        // get data from server
        placeRepository.detail(placeId, new PlaceDetailResponseListener(this));

        // Header - Right icon
        ImageView headerRightIcon = rootView.findViewById(R.id.header_right_icon);

        ImageView headerLeftIcon = rootView.findViewById(R.id.header_left_icon);
        // Converts dp to pixels, truncated by the int cast. At density 2.0, 10 dp becomes 20 px
        // and 11 dp becomes 22 px.
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());

        // The cast requires the left icon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerLeftIcon.getLayoutParams();
        layoutParams.setMargins(leftMargin, verticalMargin, 0, verticalMargin);
        headerLeftIcon.setLayoutParams(layoutParams);

        GlideApp.with(getActivity()).load(R.drawable.menu2).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(headerRightIcon);
        GlideApp.with(getActivity()).load(R.drawable.chevron_left).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(headerLeftIcon);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with listView only for layout params and not attached. The response adds it as
        // a footer only when the place has more posts than were returned.
        seeAllPostsView = layoutInflater.inflate(R.layout.post_see_all, listView, false);
        // Each listener below calls buildArguments() when tapped, so the screens it opens get the
        // place and its private flag as the detail response stored them.

        /**
         * Open Campaign
         */
        headerView.findViewById(R.id.open_campaign).setOnClickListener(view -> {
            Fragment campaignListFragment = new CampaignsPlaceListFragment();
            campaignListFragment.setArguments(buildArguments());
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), campaignListFragment, R.id.fragment_container);
        });

        /**
         * Open the Event Page
         */
        headerView.findViewById(R.id.open_events_followed_place_detail).setOnClickListener(view -> {
            Fragment eventsPlaceListFragment = new EventsPlaceListFragment();
            eventsPlaceListFragment.setArguments(buildArguments());
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), eventsPlaceListFragment, R.id.fragment_container);
        });

        /**
         * Open the web site of the place website
         */
        headerView.findViewById(R.id.followed_place_site_container).setOnClickListener(view -> {
            String url = ((TextView) headerView.findViewById(R.id.followed_place_site)).getText().toString();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                url = "https://" + url;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        });

        /**
         * Open the email application
         */
        headerView.findViewById(R.id.followed_place_email_container).setOnClickListener(view -> {
            final String emailId = ((TextView) headerView.findViewById(R.id.followed_place_email)).getText().toString();
            // ACTION_SENDTO with mailto data limits the chooser to email apps. The address comes
            // from the visible text, not from place.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
            intent.putExtra(Intent.EXTRA_TEXT, "Body of email");
            intent.setData(Uri.parse("mailto:" + emailId)); // or just "mailto:" for blank
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        /**
         * Open the dial application
         */
        headerView.findViewById(R.id.followed_place_phone_container).setOnClickListener(view -> {
            final String dialNumber = ((TextView) headerView.findViewById(R.id.followed_place_phone)).getText().toString();
            // fromParts encodes the number as the opaque part of a tel URI, so characters such as
            // '#' are escaped. ACTION_DIAL only opens the dialer and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dialNumber, null));
            startActivity(intent);
        });

        /**
         * Open the google map application
         */
        headerView.findViewById(R.id.followed_place_address).setOnClickListener(view -> {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // The address text is appended raw as the query.
            intent.setData(Uri.parse("http://maps.google.co.in/maps?q=" +
                    ((TextView) headerView.findViewById(R.id.followed_place_address)).getText().toString()));
            // Restricting the intent to the maps package means resolveActivity returns null when
            // that app is missing, and the tap then does nothing.
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(getActivity().getPackageManager()) != null)
            {
                startActivity(intent);
            }
        });

        // Place header - Back button -> close the fragment
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> backPressListener.onPress());

        // Follow/Unfollow place
        followText.setOnClickListener(this::onFollowClick);

        // Go to places posts list
        seeAllPostsView.setOnClickListener(view -> {
            // Like the header entries, the posts list receives buildArguments() at tap time,
            // including typePost PLACE.
            Fragment postsFragment = new PostsFragment();
            postsFragment.setArguments(buildArguments());

            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), postsFragment, R.id.fragment_container);
        });

        /**
         * Open the notifications page
         */
        headerView.findViewById(R.id.open_notify).setOnClickListener(view -> {
            Fragment notifyPlaceFrag = new NotificationPlaceFragment();
            notifyPlaceFrag.setArguments(buildArguments());
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), notifyPlaceFrag, R.id.fragment_container);
        });

        /**
         * Open the add new post page
         */
        headerView.findViewById(R.id.create_post_myfollowed_place_detail).setOnClickListener(view -> {
            Fragment addPostFragment = new AddNewPostFragment();
            addPostFragment.setArguments(buildArguments());
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), addPostFragment, R.id.fragment_container);
        });

        /**
         * Open The wifi page
         */
        headerView.findViewById(R.id.wifi_access_container).setOnClickListener(view -> {
            Fragment wifiPageFragment = new WifiPageFragment();
            wifiPageFragment.setArguments(buildArguments());
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), wifiPageFragment, R.id.fragment_container);
        });

        // Right menu -> show menu
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(view -> showPlaceMenu(desktopConnectEnabled));

        // SwipeRefresh Layout
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // Makes the refresh layout visible regardless of its state in the layout.
        swipeRefreshLayout.setVisibility(View.VISIBLE);

        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        // Pull-to-refresh sends the detail request again. PlaceDetailResponseListener stops the
        // spinner on both success and error.
        swipeRefreshLayout.setOnRefreshListener(this::getDataFromServer);

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException when the fragment attaches.
        fragmentOpenedListener = (OnFragmentOpenedInterface) context;
        backPressListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Private preferences file, created here so onCreateView and the response listener can
        // write place id, name and picture into it.
        sharedPrefs = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);

        // Initialize object place
        placeRepository = new PlaceRepository(getActivity());
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the activity. deletePlace checks
        // isAdded before it uses backPressListener.
        fragmentOpenedListener = null;
        backPressListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Set touch listener to close keyboard when the user clicks elsewhere
        UtilsView.setupUI(view, getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on the Timer's background thread. isPrivate is read from the field on each run, so
        // later ticks pick up the value set by the detail response.
        TimerTask refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                placeRepository.status(placeId, new StatusCallback(PlaceDetailFragment.this, isPrivate));
            }
        };

        //"Refresh" the current place
        // A pause and resume without a stop still holds the earlier timer, which is cancelled here.
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        // Zero delay sends the first status request at once, then one every 5000 ms. A fixed rate
        // means late runs are followed by catch-up runs.
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cancelling stops further runs, purge drops the cancelled task, and nulling lets onResume
        // start a fresh timer.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    /**
     * Connect to or disconnect from the wifi, or request access to it
     */
    public void onConnectClick(View view)
    {
        // The choice depends partly on the button's visible label. For example, with isPrivate
        // true and wifiStatus "pending", a label other than the disconnect text requests access.
        // With wifiStatus "allowed" or isPrivate false, it connects. The disconnect label always
        // disconnects.
        String textClick = connectWifiText.getText().toString();

        // !Boolean.FALSE.equals(isPrivate) is true for both true and null, so an unknown privacy
        // state is handled as private.
        if ((!wifiStatus.equalsIgnoreCase("allowed") && !Boolean.FALSE.equals(isPrivate)) || textClick.equalsIgnoreCase(getString(R.string.place_disconnect_from_wifi)))
        {
            if (textClick.equalsIgnoreCase(getString(R.string.place_disconnect_from_wifi)))
            {
                disconnectWifi(wifiSsid);
            }
            else
            {
                requestWifiAccess();
            }
        }
        else
        {
            connectWifi(wifiSsid, wifiPassword);
        }
    }

    /**
     * Open the menu
     */
    public void onMenuLinkClick(View view)
    {
        // The click listeners for these links are set only by the response listener after it has
        // stored place.
        FirebaseAppAnalytics.logEvent(getActivity(), "place_external_links_menu", placeExtras);
        openExternalLink(place.getExternalLink().getMenu());
        Timber.d(placeExtras.toString());
    }

    /**
     * Open the delivery
     */
    public void onDeliveryLinkClick(View view)
    {
        FirebaseAppAnalytics.logEvent(getActivity(), "place_external_links_delivery", placeExtras);
        openExternalLink(place.getExternalLink().getDelivery());
        Timber.d(placeExtras.toString());
    }

    /**
     * Follow & Unfollow Button
     */
    public void onFollowClick(View view)
    {
        // following is a Boolean set by the detail response. Until it is set (or if the detail
        // failed), the button shows "follow" and a tap follows.
        if (Boolean.TRUE.equals(following))
        {
            placeRepository.unfollow(placeId, new UnfollowCallback(PlaceDetailFragment.this));
        }
        else
        {
            placeRepository.follow(placeId, new FollowCallback(PlaceDetailFragment.this));
        }
    }

    @Override
    public void connected(boolean connected, final FragmentActivity activity)
    {
        // A false value is ignored, so a dropped connection changes nothing here.
        if (connected)
        {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. After 1200 ms the alert shows only if the device's current SSID
            // matches this place's SSID, ignoring case.
            new Handler().postDelayed(() -> {
                if (wifiSsid.equalsIgnoreCase(Utils.getCurrentSsid(activity)))
                {
                    ((MainActivity) activity).displayAlertMessage(headerView, placeId);
                }
            }, 1200);
            // Finds the loading dialog that showWifiRequestDialog showed under this tag.
            // dismissAllowingStateLoss still works after the activity has saved its state.
            final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("WifiQrLoadingFragment");
            if (dialog != null && ((WifiQrLoadingFragment) dialog).getDialog() != null && ((WifiQrLoadingFragment) dialog).getDialog().isShowing())
            {
                ((WifiQrLoadingFragment) dialog).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Builds a fresh bundle from the fields as they are when it is called. place is null if the
     * detail response has not arrived yet. mode FLASH and typePost PLACE are added for every
     * target screen.
     */
    public final Bundle buildArguments()
    {
        Bundle arguments = new Bundle();
        arguments.putString("id_place", placeId);
        arguments.putBoolean("isPrivate", isPrivate);
        arguments.putSerializable("placeType", placeMode);
        arguments.putSerializable("mode", CampaignMode.FLASH);
        arguments.putSerializable("typePost", PostMode.PLACE);
        arguments.putParcelable("place", place);

        return arguments;
    }

    public final void showBleHelper()
    {
        // The BLE helper dialog receives the place's Wi-Fi SSID and password as they are now,
        // which may be empty or null before the detail response.
        DialogFragment bleHelperFragment = new BleHelperFragment();
        Bundle arguments = new Bundle();
        arguments.putString("ssid", wifiSsid);
        arguments.putString("password", wifiPassword);
        bleHelperFragment.setArguments(arguments);

        FragmentManager fm = getChildFragmentManager();
        Fragment bleHelperFrag = fm.findFragmentByTag("BleHelperFragment");
        if (bleHelperFrag != null)
        {
            fm.beginTransaction().remove(bleHelperFrag).commit();
        }
        bleHelperFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
        // Shown with the dialog theme under the same tag it looks up.
        bleHelperFragment.show(getFragmentManager().beginTransaction(), "BleHelperFragment");
    }

    public final void showQrCode(final String idPlace, final String namePlace)
    {
        // Asks the server for a payload, then builds the connect URL and opens the QR code
        // generator with it and the place name.
        placeRepository.payLoadAPI(idPlace, new DataObjectListener()
        {
            @Override
            public void onError(String message)
            {
                Timber.e(message);
                // On error the refresh spinner is stopped and no QR screen opens.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object object)
            {
                QRPayload qrPayload = (QRPayload) object;
                String payLoad = qrPayload.getPayload();

                // The name is URL-encoded so spaces and '&' cannot break the query string. The
                // payload is appended exactly as returned.
                String qrCodeValue = StringHelpers.builder("https://placeapp.example/place/")
                        .append(idPlace).append("/connect?n=").append(Utils.encodeURL(namePlace)).append("&p=").append(payLoad).toString();

                Timber.d(StringHelpers.concat("QR Code Value :", qrCodeValue));
                GenerateQRCodeFragment generateQRCodeFragment = new GenerateQRCodeFragment();
                Bundle bundle = new Bundle();
                bundle.putString("qrCodeValue", qrCodeValue);
                bundle.putString("placeName", namePlace);

                generateQRCodeFragment.setArguments(bundle);
                ((Application) getActivity().getApplication()).setRightFragment(getActivity(), generateQRCodeFragment, R.id.fragment_container);

            }
        });

    }

    /**
     * Show an option menu with options depending on the state of the place
     */
    public final void showPlaceMenu(final boolean withBle)
    {
        // A null placeMode falls into the followed-place menus. The owned/not-owned and BLE/no-BLE
        // choices give four possible menu resources.
        if (placeMode != null && placeMode.equals(PlaceMode.OWNED))
        {
            if (withBle)
                optionsMenu = UtilsView.showMenu(rootView.findViewById(R.id.header_right_layout), getActivity(), R.menu.menu_my_place_with_ble);

            else
                optionsMenu = UtilsView.showMenu(rootView.findViewById(R.id.header_right_layout), getActivity(), R.menu.menu_my_place);
        }
        else
        {
            if (withBle)
                optionsMenu = UtilsView.showMenu(rootView.findViewById(R.id.header_right_layout), getActivity(), R.menu.menu_followed_place_with_ble);

            else
                optionsMenu = UtilsView.showMenu(rootView.findViewById(R.id.header_right_layout), getActivity(), R.menu.menu_followed_place);
        }

        // The listener returns true for handled items and false for unknown ids, which the
        // PopupMenu then treats as unhandled.
        optionsMenu.setOnMenuItemClickListener(menuItem -> {

            switch (menuItem.getItemId())
            {

                // My place (owned) -> Update
                case R.id.update:

                    // Calls buildArguments() so the edit screen gets the place loaded by now.
                    AddNewPlaceFragment fragment = new AddNewPlaceFragment();
                    fragment.setArguments(buildArguments());
                    ((Application) getActivity().getApplication()).setRightFragment(getActivity(), fragment, R.id.fragment_container);
                    return true;

                // My place (owned) -> Delete
                case R.id.delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.delete_place);
                    builder.setMessage(R.string.delete_place_message);

                    // The dialog is not cancelable, so only Yes or No can close it. Only Yes calls
                    // deletePlace.
                    builder.setCancelable(false)
                            .setPositiveButton(R.string.yes, (dialog, id) -> {
                                deletePlace(placeId);
                            })
                            .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());

                    builder.show();

                    optionsMenu.dismiss();

                    return true;

                // My place (owned) -> Report
                case R.id.report:
                    reportPopUp.showPopupWindow(headerView, placeId, placeId, "place", getActivity());
                    optionsMenu.dismiss();

                    return true;

                // My place (owned) -> Share
                case R.id.share:
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // The share text is a link built from Constants.HOST and the place id.
                    final String shareBody = StringHelpers.builder("https://").append(Constants.HOST).append("/")
                            .append("place/").append(placeId).toString();

                    Timber.d("share Body : %s", shareBody);

                    intent.putExtra(Intent.EXTRA_SUBJECT, "Share Place");
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(intent, "Share via"));

                    return true;

                // My place (owned) -> Cancel
                case R.id.cancel:
                    optionsMenu.dismiss();
                    return true;

                case R.id.generate:
                    // Needs place loaded to read its name; until then the entry does nothing.
                    if (place != null)
                        showQrCode(placeId, place.getName());
                    return true;

                case R.id.ble:
                    showBleHelper();
                    return true;

                default:
                    return false;
            }
        });
    }

    public final void requestWifiAccess()
    {
        // The label is cleared and the animation shown while the request runs. Both callbacks hide
        // the animation and set a new label.
        loadingAnimation.setVisibility(View.VISIBLE);
        connectWifiText.setText("");

        placeRepository.sendWifi(placeId, new DataObjectListener()
        {
            @Override
            public void onError(final String message)
            {
                loadingAnimation.setVisibility(View.GONE);

                // Labels are set through runOnUiThread. On error the button goes back to the
                // sign-in text, and on success it shows the requested state.
                getActivity().runOnUiThread(() -> connectWifiText.setText(R.string.sign_in_wifi));
                Timber.e(message);
            }

            @Override
            public void onResponse(Object object)
            {
                Timber.d((String) object);
                loadingAnimation.setVisibility(View.GONE);

                getActivity().runOnUiThread(() -> connectWifiText.setText(R.string.request_wifi));

            }
        });
    }

    /**
     * Open an activity passing the URL in parameter
     */
    public final void openExternalLink(String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            // Only the scheme is lowercased, so path and query keep their case. Null or empty URLs
            // open nothing.
            url = url.trim();
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme());
            startActivity(link);
        }
    }

    /**
     * Connect to the wifi
     */
    public final void connectWifi(String ssid, String password)
    {
        // The Wi-Fi state arrives through a callback. When Wi-Fi is off, the code only asks to
        // enable it and returns, so the user has to tap again to connect.
        UtilsRequest.stateWifi(getActivity(), isWifiOn -> {
            if (isWifiOn)
            {
                connectWifiText.setText("");
                loadingAnimation.setVisibility(View.VISIBLE);
                // The label is cleared and the animation shown before the reachability check,
                // which either opens the request dialog or restores the label.
                checkHostReachable(ssid, password);
            }
            else
            {
                UtilsRequest.enableWifi(Objects.requireNonNull(getActivity()));
            }
        });
    }

    /**
     * Disconnect to the wifi
     */
    @SuppressLint("HardwareIds")
    public final void disconnectWifi(String ssid)
    {
        connectWifiText.setText("");
        loadingAnimation.setVisibility(View.VISIBLE);
        // The animation is shown and the label cleared here. Nothing in this method hides or
        // resets them again.
        wifiHelper.disconnectFromWifi(ssid);
    }

    public final void deletePlace(String idPlace)
    {
        placeRepository.delete(idPlace, new DataObjectListener()
        {
            @Override
            public void onError(String message)
            {
                Timber.e(message);
            }

            @Override
            public void onResponse(Object object)
            {
                Timber.d((String) object);

                // The response can arrive after the user has left this screen. Then isAdded is
                // false, and both the analytics event and the back navigation are skipped.
                if (isAdded())
                {
                    // Fire place deletion event
                    Bundle arguments = BundleParameters.getPlace(place);
                    // Uses place as loaded by the detail response. If it had not loaded,
                    // BundleParameters receives null.
                    FirebaseAppAnalytics.logEvent(PlaceDetailFragment.this.getActivity(), "place_deletion", arguments);

                    backPressListener.onPress();
                }
            }
        });
    }

    public final void getDataFromServer()
    {
        placeRepository.detail(placeId, new PlaceDetailResponseListener(this));
    }

    public final void checkHostReachable(final String ssid, final String password)
    {
        // The whole check is posted to a Handler on the current thread's Looper.
        new Handler().post(() -> {
            boolean isReachable = false;

            // Reachability is tested only on API 23 and above. Below that, isReachable stays false
            // and the user always gets the unreachable error.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                isReachable = UtilsRequest.getReachableHost(ssid, getActivity());
            }

            Timber.d("isReachable : %s", isReachable);

            // A detached fragment has no activity, and in that case the result is dropped.
            if (getActivity() != null)
            {
                if (isReachable)
                {
                    showWifiRequestDialog(ssid, password);
                }
                else
                {
                    getActivity().runOnUiThread(() -> {
                        loadingAnimation.setVisibility(View.GONE);
                        connectWifiText.setText(R.string.sign_in_wifi);
                        ErrorMessage.display(getActivity(), getString(R.string.place_wifi_unreachable_title), getString(R.string.place_wifi_unreachable_message));
                    });
                }
            }
        });
    }

    /**
     * Reads place for the name and id, so the detail must already be loaded. Yes shows a
     * WifiQrLoadingFragment under the tag that connected() uses to dismiss it once the connection
     * is reported.
     */
    public final void showWifiRequestDialog(final String ssid, final String password)
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.wifi_connection_title))
                .setMessage(getString(R.string.popup_request_wifi_access, place.getName()))
                .setCancelable(false)
                .setPositiveButton(R.string.general_yes, (dialog, which) -> {

                    WifiQrLoadingFragment wqrlFragment = new WifiQrLoadingFragment();
                    final Bundle args = new Bundle();
                    args.putString("id_place", place.getId());
                    args.putString("placeName", place.getName());
                    args.putString("ssid", ssid);
                    args.putString("password", password);
                    wqrlFragment.setArguments(args);
                    wqrlFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "WifiQrLoadingFragment");

                    dialog.dismiss();
                })
                .setNegativeButton(R.string.general_no, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
