/*
 * Builds and drives the form for creating a new place or editing an existing one, whose fields are
 * later read back by PlaceCreateSerializer when saving. Three sources change the form's state: the
 * map and category dialogs report back through onActivityResult with target request codes 100 and
 * 200, the gallery and camera report back with Utils.GALLERY and Utils.CAMERA, and
 * AddressLocationListener fills the shared location when an address is geocoded. The chosen image
 * URI, the location, the chosen category and the loaded place are fields that these callbacks fill
 * and that savePlace reads. Saving either compresses a picked image first or calls the
 * repository's create or update directly, depending on imageUri and on whether an id_place
 * argument was given.
 */
package com.landador.app.fragments.places;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Category;
import com.landador.app.beans.ExternalLink;
import com.landador.app.beans.Location;
import com.landador.app.beans.Place;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.serializer.PlaceCreateSerializer;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.compressImage.ImageCompressTask;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

import unnamed.CameraPermissionListener;
import unnamed.CreatePlacePictureListener;
import unnamed.ImageIconLoadListener;
import unnamed.PlaceDetailsListener;
import unnamed.PlaceImageCompressListener;
import unnamed.UpdatePlacePictureListener;

/**
 * Views are bound in onCreateView, so every view field is null until then, and the static helpers
 * below must not be called before the view exists.
 */
public class AddNewPlaceFragment extends Fragment {
    public View rootView;
    public ImageView imageHolder;
    public TextView addressText;
    public EditText placeNameInput;
    public EditText phoneInput;
    public EditText emailInput;
    public EditText siteInput;
    public EditText menuUrlInput;
    public EditText deliveryUrlInput;
    public EditText aboutInput;
    public EditText wifiNameInput;
    public EditText wifiPasswordInput;
    public TextView categoriesText;
    public TextView categoryNameText;
    public Switch isPublicSwitch;
    public Switch isCompanySwitch;
    /**
     * Set only by a successful gallery or camera result; a non-null value makes savePlace go
     * through image compression instead of a direct create or update.
     */
    public Uri imageUri;
    public ImageView showHidePasswordIcon;
    /**
     * Replaced in onCreateView by the id_place argument, which may be null; every check uses
     * TextUtils.isEmpty, so null and empty both mean create mode.
     */
    public String placeId = "";
    /**
     * Nothing in this class assigns it, so it stays null unless another class sets it;
     * openMapCenterDialog, updateExternalLinksVisibility and the serializer all check or accept
     * null.
     */
    public Place place;
    public PlaceRepository placeRepository;
    /**
     * Created eagerly so that the map result and AddressLocationListener can call setLat and
     * setLng without a null check.
     */
    public Location location = new Location();
    public TextView titleHolder;
    public TextView headerTitle;
    /**
     * Set from the first id the categories dialog returns, and read by
     * updateExternalLinksVisibility.
     */
    public Category category;
    public OnBackpressed backpressListener;
    /**
     * Same preferences file that openCamera writes image_path to, which is how the camera result
     * finds the captured file.
     */
    public SharedPreferences preferences;
    public ImageView imageIcon;

    /**
     * Turns the form's input on or off as a whole: every EditText under the root, the address and
     * category openers (so no map or category dialog can be opened while disabled), and both
     * switches.
     */
    public static void setInputsEnabled(AddNewPlaceFragment fragment, Boolean enabled) {
        UtilsView.setAllEditTextEnabled(fragment.rootView, enabled);
        fragment.rootView.findViewById(R.id.open_categories).setEnabled(enabled);
        fragment.rootView.findViewById(R.id.open_address_map_center).setEnabled(enabled);
        fragment.isCompanySwitch.setEnabled(enabled);
        fragment.isPublicSwitch.setEnabled(enabled);
    }

    /**
     * Static entry point that only forwards to the instance method, so callers holding just the
     * fragment can show the gallery or camera choice.
     */
    public static void openImageSourceDialog(AddNewPlaceFragment fragment) {
        fragment.showImageSourceDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnBackpressed; any other host throws ClassCastException
        // here when the fragment attaches.
        backpressListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must match the one openCamera uses, or the camera result would read an
        // empty image_path and show the source dialog again.
        preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        // Pans the window instead of resizing it when the keyboard opens, so the focused field
        // stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        placeRepository=new PlaceRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_place_zero, container, false);
        ImageView headerLeftIcon = rootView.findViewById(R.id.header_left_icon);
        ImageView headerRightIcon = rootView.findViewById(R.id.header_right_icon);


        GlideApp.with(getActivity()).load(R.drawable.chevron_left).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(headerLeftIcon);
        GlideApp.with(getActivity()).load(R.drawable.check).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(headerRightIcon);

        ((TextView) rootView.findViewById(R.id.header_title)).setText(getString(R.string.new_place));

        addressText = rootView.findViewById(R.id.place_address);
        categoriesText = rootView.findViewById(R.id.place_categories);
        categoryNameText = rootView.findViewById(R.id.category_name);
        placeNameInput = rootView.findViewById(R.id.place_name);
        phoneInput = rootView.findViewById(R.id.place_phone);
        emailInput = rootView.findViewById(R.id.place_email);
        siteInput = rootView.findViewById(R.id.place_site);
        aboutInput = rootView.findViewById(R.id.place_about);
        wifiNameInput = rootView.findViewById(R.id.place_name_wifi);
        wifiPasswordInput = rootView.findViewById(R.id.place_password_wifi);
        imageHolder = rootView.findViewById(R.id.image_holder);
        imageIcon = rootView.findViewById(R.id.image_icon);
        isPublicSwitch = rootView.findViewById(R.id.place_is_public);
        isCompanySwitch = rootView.findViewById(R.id.place_is_company);
        headerTitle = rootView.findViewById(R.id.header_title);
        showHidePasswordIcon = rootView.findViewById(R.id.show_hide_password);
        menuUrlInput = rootView.findViewById(R.id.menu_url);
        deliveryUrlInput = rootView.findViewById(R.id.delivery_url);
        titleHolder = rootView.findViewById(R.id.title_holder);
        ScrollView scrollView = rootView.findViewById(R.id.scroll_view_create_place_zero);

        // In create mode the fragment may have no arguments at all, so placeId keeps its default
        // of an empty string.
        Bundle bundle = getArguments();
        if (bundle != null) {
            placeId = bundle.getString("id_place");
        }

        // A non-empty id means edit mode: the header title changes and the place details are
        // fetched asynchronously through PlaceDetailsListener.
        if (!TextUtils.isEmpty(placeId)) {
            headerTitle.setText(R.string.update_place);
            placeRepository.detail(placeId,new PlaceDetailsListener(this));
        } else {
            //Analytics
            Bundle sceneParams = BundleParameters.getSceneName("place_creation");
            FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", sceneParams);
            // Create mode has no image yet, so a tinted camera icon over a coloured background
            // serves as the placeholder.
            imageHolder.setBackgroundColor(getResources().getColor(R.color.color_icon));
            ProgressBar progressBar = rootView.findViewById(R.id.progress);
            imageIcon.setVisibility(View.VISIBLE);

            GlideApp.with(getActivity()).load(R.drawable.camera3)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new ImageIconLoadListener(this, progressBar)).error(R.drawable.no_image)
                    .into(imageIcon);
            imageIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Back in the header goes through the host's OnBackpressed; after onDetach the listener is
        // null.
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> backpressListener.onPress());

        // Any touch that starts on the scroll area hides the keyboard and clears focus from the
        // text fields.
        scrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                UtilsView.hideSoftKeyboard(getActivity());
                clearEditFocus();
            }
            // Returning false leaves the event unconsumed, so the scroll view still scrolls.
            return false;
        });

        imageHolder.setOnClickListener(this::onImageClick);

        // Links may appear or disappear as soon as the public switch changes, without waiting for
        // a new category.
        isPublicSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //Update External Link container according to isPublic switcher status.
            updateExternalLinksVisibility();
        });

        showHidePasswordIcon.setOnClickListener(this::togglePasswordVisibility);
        rootView.findViewById(R.id.open_address_map_center).setOnClickListener(v -> openMapCenterDialog());
        rootView.findViewById(R.id.open_categories).setOnClickListener(v -> openCategoriesDialog());
        // The loader is shown before validation; highlightEmptyFields hides it again when the form
        // is incomplete, and the save path leaves it to the save flow.
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> {
            if (getActivity() != null) {
                UtilsView.enableLoader(rootView);
                UtilsView.hideSoftKeyboard(getActivity());
            }

            // Required fields are the place name, Wi-Fi name, Wi-Fi password and address; an empty
            // category alone does not block saving here, although highlightEmptyFields still
            // flashes it.
            if (TextUtils.isEmpty(placeNameInput.getText().toString()) || TextUtils.isEmpty(wifiNameInput.getText().toString()) || TextUtils.isEmpty(wifiPasswordInput.getText().toString()) || TextUtils.isEmpty(addressText.getText().toString()))
                highlightEmptyFields();
            else {
                // Clears any error colour left on the Wi-Fi rows before saving.
                rootView.findViewById(R.id.place_name_wifi_container).setBackgroundColor(getResources().getColor(R.color.white));
                rootView.findViewById(R.id.place_password_wifi_container).setBackgroundColor(getResources().getColor(R.color.white));
                savePlace();
            }
        });

        // Password input types default to a monospace font on Android, so the default typeface is
        // set again to match the other fields.
        wifiPasswordInput.setTypeface(Typeface.DEFAULT);
        return rootView;
    }

    /**
     * Address text is a TextView, but clearing its focus too leaves no field focused after the
     * keyboard is hidden.
     */
    public final void clearEditFocus() {
        placeNameInput.clearFocus();
        wifiNameInput.clearFocus();
        wifiPasswordInput.clearFocus();
        addressText.clearFocus();
        phoneInput.clearFocus();
        emailInput.clearFocus();
        siteInput.clearFocus();
        aboutInput.clearFocus();
    }

    /**
     * The source dialog opens if either the storage or the camera permission is already held;
     * otherwise the user is asked first and accepting requests only the storage permission.
     */
    public void onImageClick(View view) {
        if (Utils.checkReadWritePermissions(getActivity()) || Utils.checkCameraPermissions(getActivity()))
            showImageSourceDialog();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.permission_access_files);
            // Item index 0 is accept and index 1 is cancel, matching the order of the array.
            builder.setItems(new String[]{getActivity().getString(R.string.permission_accept), getActivity().getString(R.string.permission_cancel)}, (dialog, which) -> {
                switch (which) {
                    case 0:
                        requestStoragePermission();
                        break;
                    case 1:
                        dialog.dismiss();
                        break;
                }
            });
            builder.show();
        }
    }

    /**
     * Looks up the eye icon again instead of using the clicked view; the switch has only one real
     * case, that icon.
     */
    public void togglePasswordVisibility(View view) {
        View v = rootView.findViewById(R.id.show_hide_password);
        wifiPasswordInput.setTypeface(Typeface.DEFAULT);
        switch (v.getId()) {
            case R.id.show_hide_password:
                // Masked means the singleton PasswordTransformationMethod is set: it is then
                // replaced so the text shows and the icon is tinted primary; otherwise masking is
                // restored and the icon gets the plain icon colour.
                if (wifiPasswordInput.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                    ((ImageView) (v)).setImageResource(R.drawable.eye);

                    //Set Icon Color
                    showHidePasswordIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

                    //Show Password
                    wifiPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ((ImageView) (v)).setImageResource(R.drawable.eye);

                    //Change Icon Color
                    showHidePasswordIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_icon), android.graphics.PorterDuff.Mode.SRC_IN);

                    //Hide Password
                    wifiPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;

            default:
                break;
        }
    }

    /**
     * The serializer reads the current view contents, place and location at call time, so the
     * values are those on screen when save is pressed (or when the address lookup of a place
     * without coordinates ends).
     */
    public final void savePlace() {
        JSONObject placeParameters = new PlaceCreateSerializer(rootView, place, location).getData();
        if (imageUri != null) { // if user picks or captures image
            // The compress task receives the serialized parameters, so create or update happens in
            // PlaceImageCompressListener once compression ends, not in this method.
            new ImageCompressTask(getActivity(), imageUri.getPath(), new PlaceImageCompressListener(this, placeParameters)).run();
        } else
            //If user doesn't change image, call create or update location API
            if (!TextUtils.isEmpty(placeId)) {
                // Starts an asynchronous lookup from the address text when no coordinates are
                // known. The update below is sent at once with the place's own coordinates; when
                // the place has none either, the update waits for the lookup instead and goes out,
                // found or not, with the parameters built again from the location it filled in.
                if (location == null || (TextUtils.isEmpty(location.getLat()) && TextUtils.isEmpty(location.getLng()))) {
                    if (placeParameters.optJSONObject("location").length() == 0) {
                        placeRepository.locationAddress(addressText.getText().toString(), new AddressLocationListener(this,
                                () -> placeRepository.update(placeId, new PlaceCreateSerializer(rootView, place, location).getData(), new UpdatePlacePictureListener(this))));
                        return;
                    }
                    geocodeAddress(addressText.getText().toString());
                }
                placeRepository.update(placeId, placeParameters, new UpdatePlacePictureListener(this));
            } else {
                // Create mode sends the serialized form once; the response is handled by
                // CreatePlacePictureListener.
                placeRepository.save(placeParameters, new CreatePlacePictureListener(this));
            }
    }

    /**
     * Does not wait: AddressLocationListener later copies the found latitude and longitude into
     * location, and on error only logs.
     */
    public final void geocodeAddress(String address) {
        placeRepository.locationAddress(address, new AddressLocationListener(this));
    }

    //Open map center Dialog
    public final void openMapCenterDialog() {
        clearEditFocus();
        MapCenterMarkerFragment newFragment = new MapCenterMarkerFragment();
        Bundle bundle = getArguments();
        // When the loaded place has coordinates they are written into the fragment's own arguments
        // bundle, so lat and lng stay in it and are also passed on by openCategoriesDialog.
        if (bundle != null && place != null && place.getLocation() != null) {
            bundle.putString("lat", place.getLocation().getLat());
            bundle.putString("lng", place.getLocation().getLng());
        } else {
            bundle = new Bundle();
            // Otherwise a fresh bundle carries the last lat and lng kept in preferences, each
            // defaulting to an empty string.
            bundle.putString("lat", preferences.getString("lat", ""));
            bundle.putString("lng", preferences.getString("lng", ""));
        }
        newFragment.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        // Any dialog still registered under the same tag is removed first, so only one map dialog
        // exists at a time.
        Fragment prev = fm.findFragmentByTag("MapCenterMarkerFragment");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
        // Request code 100 is what onActivityResult matches to take the chosen address and
        // coordinates.
        newFragment.setTargetFragment(this, 100);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
        newFragment.show(getParentFragmentManager().beginTransaction(), "MapCenterMarkerFragment");
    }

    //Open Categories Dialog
    public final void openCategoriesDialog() {
        CategoriesFragment newFragment = new CategoriesFragment();
        // The categories dialog gets the same arguments object this fragment holds, including any
        // lat and lng added by openMapCenterDialog.
        newFragment.setArguments(getArguments());
        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag("CategoriesFragment");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
        // Request code 200 routes the chosen category ids back to onActivityResult.
        newFragment.setTargetFragment(this, 200);
        newFragment.show(getParentFragmentManager().beginTransaction(), "CategoriesFragment");
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is requested; when it is granted, the source dialog opens right
     * away.
     */
    public final void requestStoragePermission() {
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        openImageSourceDialog(AddNewPlaceFragment.this);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A one-time denial does nothing; only a permanent denial sends the user
                        // to the settings dialog.
                        if (response.isPermanentlyDenied())
                            UtilsView.showSettingsDialog(getActivity());

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the system request simply goes on.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Item 0 opens the gallery and item 1 asks for the camera permission; the camera is started by
     * CameraPermissionListener, not here.
     */
    public final void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_action);
        builder.setItems(new String[]{getActivity().getString(R.string.photo_gallery), getActivity().getString(R.string.photo_camera)}, new DialogInterface.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openGallery(AddNewPlaceFragment.this);
                        break;
                    case 1:
                        requestCameraPermission(AddNewPlaceFragment.this);
                        break;
                }
            }
        });
        builder.show();
    }

    public static void requestCameraPermission(AddNewPlaceFragment fragment) {
        Dexter.withContext(fragment.getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new CameraPermissionListener(fragment))
                .check();
    }

    /**
     * The result comes back to this fragment's onActivityResult under Utils.GALLERY.
     */
    public static void openGallery(AddNewPlaceFragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(intent, Utils.GALLERY);
    }

    //Open Camera
    public static void openCamera(AddNewPlaceFragment fragment) {
        // The captured photo is written to a file made in advance, because the camera app writes
        // to EXTRA_OUTPUT and the result intent does not carry the picture.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File pictureFile = null;
        try {
            pictureFile = Utils.createImageFile(fragment.getActivity());
        } catch (IOException e) {
            Utils.handleLog(e);
        }
        if (pictureFile != null) {
            SharedPreferences sp = fragment.getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
            if (sp != null) {
                // The path is kept in preferences so the CAMERA branch of onActivityResult can
                // rebuild the URI from it.
                sp.edit().putString("image_path", pictureFile.getAbsolutePath()).apply();
            }
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider declared for the app.
            Uri photoURI = FileProvider.getUriForFile(fragment.getActivity(),
                    fragment.getActivity().getApplicationContext().getPackageName()
                            + ".provider", pictureFile);
            // From Android N, passing a file URI to another app throws FileUriExposedException, so
            // the content URI is used there and the plain file URI only on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
            }
            fragment.startActivityForResult(intent, Utils.CAMERA);
        } else {
            // Reached when the image file could not be created; the IOException has already been
            // logged.
            ErrorMessage.display(fragment.getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from any source, including the map and category dialogs, changes nothing.
        if (resultCode == Activity.RESULT_CANCELED) return;
        if (requestCode == Utils.GALLERY) {
            if (data != null) {
                // With clip data, only the first item is looked at, and imageUri changes only if
                // that item's URI starts with "content"; otherwise it keeps its previous value.
                if (data.getClipData() != null) {
                    Uri uri = data.getClipData().getItemAt(0).getUri();
                    if (uri.toString().startsWith("content")) {
                        imageUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                    }
                } else if (data.getDataString() != null) {
                    imageUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                } else {
                    // Falls back to the raw data URI when the intent has neither clip data nor a
                    // data string.
                    imageUri = data.getData();
                }
                GlideApp
                        .with(getActivity())
                        .load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(R.drawable.image_placeholder_small)
                        .into(imageHolder);
                // Once a picture is shown, the title and camera placeholder are hidden.
                titleHolder.setVisibility(View.GONE);
                imageIcon.setVisibility(View.GONE);
            }
        } else if (requestCode == Utils.CAMERA) {
            // Reads the path stored by openCamera; an empty value means no capture file is known,
            // and the user is offered the source choice again.
            String imagePath = preferences.getString("image_path", "");
            if (imagePath != null && !imagePath.isEmpty()) {
                imageUri = Uri.fromFile(new File(imagePath));
                GlideApp
                        .with(getActivity())
                        .load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(R.drawable.image_placeholder_small)
                        .into(imageHolder);
            } else {
                showImageSourceDialog();
            }
            titleHolder.setVisibility(View.GONE);
            imageIcon.setVisibility(View.GONE);
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // A missing address key yields the literal default "address1", which is then shown and
            // used for geocoding.
            String address = bundle.getString("address", "address1");
            addressText.setText(address);
            String lat = bundle.getString("lat", "");
            String lng = bundle.getString("lng", "");
            // With lat or lng missing, coordinates are looked up from the address asynchronously;
            // otherwise both are stored at once.
            if (TextUtils.isEmpty(lng) || TextUtils.isEmpty(lat)) {
                geocodeAddress(address);
            } else {
                location.setLat(lat);
                location.setLng(lng);
            }
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // Result of the categories dialog with request code 200; only the first returned id is
            // used.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                rootView.findViewById(R.id.filter_category).setVisibility(View.VISIBLE);
                categoriesText.setVisibility(View.GONE);
                List<Integer> categoriesIds = bundle.getIntegerArrayList("categories_ids");
                if (categoriesIds != null && !categoriesIds.isEmpty()) {
                    // Looks up the category in the default Realm; no match reopens the dialog so
                    // the user picks again.
                    category = Realm.getDefaultInstance().where(Category.class).equalTo("id", categoriesIds.get(0)).findFirst();
                    if (category != null) {
                        Timber.d("category name :" + category.getName() + " category id :" + category.getId());
                        updateExternalLinksVisibility();
                        categoryNameText.setText(category.getName());
                        categoriesText.setText(category.getKey());
                        // The background colour is built as "#" plus the stored value;
                        // Color.parseColor throws IllegalArgumentException if that string is not a
                        // valid colour.
                        rootView.findViewById(R.id.filter_category).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + category.getBackground_color())));
                        rootView.findViewById(R.id.category_close).setVisibility(View.GONE);
                    } else {
                        openCategoriesDialog();
                    }
                } else {
                    Timber.e(getString(R.string.empty_categories));
                    ErrorMessage.display(getActivity(), getString(R.string.empty_categories));
                }
            }
        }
    }

    /**
     * Each empty field's row is coloured with the error colour and turned back to white after 300
     * ms, so the error shows as a short flash, not a lasting mark.
     */
    public final void highlightEmptyFields() {
        //Error message
        UtilsView.disableLoader(rootView);
        if (TextUtils.isEmpty(wifiNameInput.getText().toString())) {
            rootView.findViewById(R.id.place_name_wifi_container).setBackgroundColor(getResources().getColor(R.color.color_error_input));
            // Handler() with no argument binds to the current thread's looper, here the main
            // thread, so the colour reset runs on the UI thread.
            new Handler().postDelayed(() -> rootView.findViewById(R.id.place_name_wifi_container).setBackgroundColor(getResources().getColor(R.color.white)), 300);
        }
        if (TextUtils.isEmpty(wifiPasswordInput.getText().toString())) {
            rootView.findViewById(R.id.place_password_wifi_container).setBackgroundColor(getResources().getColor(R.color.color_error_input));
            new Handler().postDelayed(() -> rootView.findViewById(R.id.place_password_wifi_container).setBackgroundColor(getResources().getColor(R.color.white)), 300);
        }
        if (TextUtils.isEmpty(placeNameInput.getText().toString())) {
            rootView.findViewById(R.id.place_name_container).setBackgroundColor(getResources().getColor(R.color.color_error_input));
            new Handler().postDelayed(() -> rootView.findViewById(R.id.place_name_container).setBackgroundColor(getResources().getColor(R.color.white)), 300);
        }
        if (TextUtils.isEmpty(addressText.getText().toString())) {
            rootView.findViewById(R.id.open_address_map_center).setBackgroundColor(getResources().getColor(R.color.color_error_input));
            new Handler().postDelayed(() -> rootView.findViewById(R.id.open_address_map_center).setBackgroundColor(getResources().getColor(R.color.white)), 300);
        }
        // The category row also flashes, although the save check itself does not require a
        // category.
        if (TextUtils.isEmpty(categoriesText.getText().toString())) {
            rootView.findViewById(R.id.open_categories).setBackgroundColor(getResources().getColor(R.color.color_error_input));
            new Handler().postDelayed(() -> rootView.findViewById(R.id.open_categories).setBackgroundColor(getResources().getColor(R.color.white)), 300);
        }
        UtilsView.disableLoader(rootView);
    }

    /**
     * Links show only when a category is chosen whose id is 5, 25 or 8, the public switch is on,
     * and MainActivity reports external links enabled; any other case hides the container.
     */
    public final void updateExternalLinksVisibility() {
        if (category != null && (category.getId() == 5 || category.getId() == 25 || category.getId() == 8) && isPublicSwitch.isChecked() && ((MainActivity) getActivity()).isExternalLinksEnabled()) {
            rootView.findViewById(R.id.container_external_links).setVisibility(View.VISIBLE);
            // In edit mode the menu and delivery fields are filled from the loaded place's
            // external link each time the container is shown.
            if (place != null && place.getExternalLink() != null) {
                final ExternalLink externalLink = place.getExternalLink();
                menuUrlInput.setText(externalLink.getMenu());
                deliveryUrlInput.setText(externalLink.getDelivery());
            }
        } else {
            // Hiding the container leaves any typed URLs in their fields.
            rootView.findViewById(R.id.container_external_links).setVisibility(View.GONE);
        }
    }

    /**
     * Dropping the listener keeps the fragment from holding the activity after it detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        backpressListener = null;
    }

}
