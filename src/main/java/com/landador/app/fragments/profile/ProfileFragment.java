/*
 * Shows the signed-in user's profile, lets the user edit the name, email and picture, and sends
 * the edits to the server when the fragment stops. onCreateView loads the profile through
 * ProfileRepository.detail and wires the header icons and menu rows to other screens. A picture
 * comes from the gallery or the camera: tapping it checks permissions, opens a source dialog,
 * starts the picker or the capture, and onActivityResult stores pictureUri and sets
 * profileChanged. onStop reads profileChanged, pictureUri and the two inputs to build the update
 * request. Sign-out and account deletion both end in signedOutListener, which clears the stored
 * credentials and restarts at SplashActivity.
 */
package com.landador.app.fragments.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.activities.SplashActivity;
import com.landador.app.fragments.events.EventsPageFragment;
import com.landador.app.fragments.friends.FriendsPageFragment;
import com.landador.app.interfaces.OnFragmentOpenedInterface;
import com.landador.app.repositories.profile.ProfileRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.DataSec;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.compressImage.IImageCompressTaskListener;
import com.landador.app.utils.compressImage.ImageCompressTask;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Fields carry state between the lifecycle methods and the asynchronous callbacks. The views are
 * assigned in onCreateView, so onActivityResult, the listeners and onStop expect that method to
 * have run.
 */
public class ProfileFragment extends Fragment {
    public ImageView pictureView;

    public ProgressBar progressBar;
    public ImageView imageIcon;
    public View rootView;
    public EditText nameInput;
    public EditText emailInput;
    /**
     * Set from the gallery or the camera result. In onStop its getPath() is what gets compressed
     * and uploaded.
     */
    public Uri pictureUri;
    /**
     * Set by both text watchers and by each picture result, and read by onStop. The shown code
     * never sets it back to false.
     */
    public boolean profileChanged = false;

    public ProfileRepository profileRepository;
    public OnFragmentOpenedInterface openedListener;
    /**
     * Editor on the "LandaDorActions" preferences. signedOutListener clears the stored id and
     * token only when this is non-null.
     */
    public SharedPreferences.Editor prefsEditor;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch does not check resultCode. A result with null data leaves pictureUri
        // as it was, but the image icon is still hidden.
        if (requestCode == Utils.GALLERY) {
            if (data != null) {
                // With no clip data, a non-null data string sends resolution through
                // MainActivity.handleFilesFromDrive, so the host activity must be a MainActivity.
                if (data.getClipData() == null) {
                    if (data.getDataString() != null) {
                        pictureUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                    } else {
                        pictureUri = data.getData();
                    }
                } else {
                    //Only content uris are resolved through the activity
                    if (data.getClipData().getItemAt(0).getUri().toString().startsWith("content")) {
                        // Only the first clip item is checked. If its URI does not start with
                        // "content", pictureUri keeps its previous value.
                        pictureUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                    }
                }

                // The chosen picture is shown circle-cropped. R.drawable.user is shown if loading
                // fails.
                GlideApp.
                        with(getActivity()).
                        load(pictureUri).
                        diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                        apply(RequestOptions.circleCropTransform()).
                        error(R.drawable.user).
                        into(pictureView);

                // Marks the profile for upload, so onStop sends the new picture along with the
                // name and email.
                profileChanged = true;
            }
            // Hides the overlay icon once a picture result has arrived.
            imageIcon.setVisibility(View.GONE);
        } else if (requestCode == Utils.CAMERA && resultCode == Activity.RESULT_OK) {
            // The camera result is located through the path saved by openCameraCapture before
            // launch, not through the returned intent. A cancelled capture leaves that file empty
            // and changes nothing.
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    "LandaDorActions",
                    Context.MODE_PRIVATE);

            // Reads the path that openCameraCapture saved before it started the capture. The
            // default is an empty string.
            String imagePath = preferences.getString("image_path", "");
            if (imagePath == null || imagePath.isEmpty()) {
                // With no saved path there is nothing to show, so the source dialog opens again
                // and the user can choose once more.
                showPhotoSourceDialog();
            } else {
                // Uri.fromFile yields a file URI, whose getPath() is the absolute path that
                // ImageCompressTask receives in onStop.
                pictureUri = Uri.fromFile(new File(imagePath));
                GlideApp.
                        with(getActivity()).
                        load(pictureUri).
                        diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                        apply(RequestOptions.circleCropTransform()).
                        error(R.drawable.user).
                        into(pictureView);
                // A camera capture counts as a profile change just like a gallery pick.
                profileChanged = true;
            }

            imageIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentOpenedInterface, or this cast throws
        // ClassCastException. signedOutListener later calls onHide on it.
        this.openedListener = ((OnFragmentOpenedInterface) context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so the repository already exists when onCreateView asks for the
        // profile detail.
        profileRepository = new ProfileRepository(getActivity());
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because the name watcher looks up container_profil_name through rootView
        // each time the text changes.
        rootView = inflater.inflate(R.layout.my_profil, container, false);

        ((MainActivity) getActivity()).getNavigation().getMenu().getItem(4).setChecked(true);

        // Log this screen to FirebaseAnalytics
        Bundle bundle = BundleParameters.getSceneName("user_profile");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);

        // Configure header bar components
        ImageView eventIcon = rootView.findViewById(R.id.header_right_icon);
        ImageView contactsIcon = rootView.findViewById(R.id.header_left_icon);

        nameInput = rootView.findViewById(R.id.profil_name);
        emailInput = rootView.findViewById(R.id.profil_email);

        progressBar = rootView.findViewById(R.id.progress);
        pictureView = rootView.findViewById(R.id.profil_picture);
        imageIcon = rootView.findViewById(R.id.image_icon);

        // The header icons are plain drawables loaded through Glide with automatic disk caching.
        GlideApp.with(getActivity()).load(R.drawable.contacts).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(contactsIcon);
        GlideApp.with(getActivity()).load(R.drawable.calendar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(eventIcon);

        TextView headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.profile_profile));

        // Obtain the shared preferences
        SharedPreferences preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);

        // If prefsEditor stays null, signOut skips clearing the stored token and id.
        if (preferences != null) {
            // One editor is taken per view creation and reused when signing out.
            prefsEditor = preferences.edit();
        }

        // Click listener for right action bar icon
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(view -> {
            // The events page receives this fragment's arguments and slides in from the right.
            Fragment fragment = new EventsPageFragment();
            fragment.setArguments(getArguments());
            ((Application) getActivity().getApplication()).
                    setRightFragment(getActivity(),
                            fragment,
                            R.id.fragment_container);
        });

        //Click listener for changing the user image
        pictureView.setOnClickListener(view -> {
            // Checks whether the camera or storage permission is already granted.
            boolean permissionCamera = Utils.checkCameraPermissions(getActivity());
            boolean permissionStorage = Utils.checkReadWritePermissions(getActivity());
            // One granted permission is enough to skip the request. For example, with camera
            // granted and storage denied, the source dialog opens directly. Only when both are
            // missing does the storage request run first.
            if (permissionCamera || permissionStorage) {
                showPhotoSourceDialog();
            } else {
                showStoragePermissionDialog();
            }
        });


        // Click listener for left action bar icon
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(view -> {

            // The friends page receives the same arguments but opens through setLeftFragment, so
            // it slides in from the other side.
            Fragment fragment = new FriendsPageFragment();
            fragment.setArguments(getArguments());
            ((Application) getActivity().getApplication()).
                    setLeftFragment(getActivity(),
                            fragment,
                            R.id.fragment_container);
        });


        //Click listener for phone edit
        rootView.findViewById(R.id.profile_edit_phone).setOnClickListener(view -> {
            // Opens the phone edit screen. It sends a new number off for verification, not back to
            // this fragment.
            Fragment fragment = new ProfileEditPhoneFragment();
            fragment.setArguments(getArguments());
            ((Application) getActivity().getApplication()).
                    setRightFragment(getActivity(),
                            fragment,
                            R.id.fragment_container);
        });

        /** Construct the title for the sign out and delete account dialog */
        TextView titleAlert = inflater.inflate(R.layout.titlebar, null)
                .findViewById(R.id.title_alert);

        //Click listener for Logout App
        rootView.findViewById(R.id.profile_logout).setOnClickListener(view -> {
            // One titleAlert view serves both dialogs. A view can have only one parent, so it is
            // detached from the previous dialog before setCustomTitle attaches it again.
            if (titleAlert.getParent() != null) {
                ((ViewGroup) titleAlert.getParent()).removeView(titleAlert);
            }

            // The text is set on every click because the delete dialog shares the same view and
            // may have changed it.
            titleAlert.setText(getString(R.string.profile_logout));

            /** Disable the alert dialog cancel */
            new AlertDialog.Builder(getActivity())
                    .setCustomTitle(titleAlert)
                    .setMessage(R.string.sign_out_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> signOut())
                    .setNegativeButton(R.string.no, null)
                    .show();

        });


        //Click listener for deleting the user account
        rootView.findViewById(R.id.profil_delete_account).setOnClickListener(view -> {
            // Same detaching as for the logout dialog, since either dialog may have shown this
            // view last.
            if (titleAlert.getParent() != null) {
                ((ViewGroup) titleAlert.getParent()).removeView(titleAlert);
            }
            // Confirming deletion passes signedOutListener to profileRepository.delete, so a
            // successful delete runs the same local sign-out as logout.
            titleAlert.setText(getString(R.string.delete_account));
            /** Disable the alert dialog cancel */
            new AlertDialog.Builder(getActivity())
                    .setCustomTitle(titleAlert)
                    .setMessage(R.string.delete_account_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> profileRepository.delete(signedOutListener()))
                    .setNegativeButton(R.string.no, null)
                    .show();
        });

        // The privacy row logs its own analytics scene and then opens the link.
        rootView.findViewById(R.id.profile_privacy_policy).
                setOnClickListener(this::openPrivacyPolicy);


        // The terms row works the same way, with a different scene name and link.
        rootView.findViewById(R.id.profile_terms).
                setOnClickListener(this::openTerms);

        //Click listener for User Feed Back fragment
        rootView.findViewById(R.id.rate_the_app).setOnClickListener(view -> {
            // The feedback screen gets this fragment's arguments and opens from the right.
            Fragment fragment = new UserFeedBackFragment();
            fragment.setArguments(getArguments());
            ((Application) getActivity().getApplication()).
                    setRightFragment(getActivity(),
                            fragment,
                            R.id.fragment_container);

        });


        // The name watcher gives live visual feedback and marks the profile as changed.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The check uses the trimmed text. For example, " ab " trims to "ab", length 2, so
                // the error color is shown, while "abc" gets the white background. The color is
                // the only effect, and saving in onStop is not blocked.
                String username = charSequence.toString().trim();
                if (username.length() < 3) {
                    rootView.findViewById(R.id.container_profil_name)
                            .setBackgroundColor(getResources().getColor(R.color.color_error_input));
                } else {
                    rootView.findViewById(R.id.container_profil_name)
                            .setBackgroundColor(getResources().getColor(R.color.white));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs for any change, including the setText calls in the detail response, so
                // loading the profile also sets profileChanged.
                profileChanged = true;
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change to the email text, typed or programmatic, marks the profile as
                // changed. No format check is made.
                profileChanged = true;
            }
        });

        // The detail request is asynchronous. The views it fills were all assigned above, before
        // this call.
        profileRepository.detail(new DataObjectListener() {
            // Callback for the profile detail
            @Override
            public void onResponse(Object response) {
                // Cast to correct object
                ProfileEntity profile = (ProfileEntity) response;

                //Insert the profile data into User Inter face
                String username = profile.getUsername();
                // A null username becomes an empty field. The email is passed through as returned.
                nameInput.setText(username == null ? "" : username);
                emailInput.setText(profile.getEmail());

                // Without a local image path, the layout's default picture stays and Glide is not
                // called.
                if (profile.getLocalImagePath() == null || profile.getLocalImagePath().isEmpty()) {
                    return;
                }

                //Load the image from local path
                File imgFile = new File(profile.getLocalImagePath());
                // home_image is shown while the stored file loads.
                GlideApp.
                        with(getActivity()).
                        load(imgFile).
                        placeholder(R.drawable.home_image).
                        apply(RequestOptions.circleCropTransform()).
                        into(pictureView);

            }

            // A failed detail request is ignored, so the inputs stay empty.
            @Override
            public void onError(String message) {
            }
        });

        return rootView;
    }

    /**
     * Asks for write storage access. A grant opens the source dialog, a permanent denial opens the
     * settings dialog, and a plain denial does nothing.
     */
    public final void requestStoragePermission() {

        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                        showPhotoSourceDialog();

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // check for permanent denial of permission
                        if (response.isPermanentlyDenied()) {
                            // navigate user to app settings
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest
                                                                           permission, PermissionToken token) {
                        // Continuing the request lets the system dialog appear without a custom
                        // rationale.
                        token.continuePermissionRequest();
                    }
                }).check();

    }

    /**
     * Option index 0 requests the permission and index 1 dismisses, so the order of the options
     * array must match the switch cases.
     */
    public final void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.permission_access_files);
        String[] options = {
                getActivity().getString(R.string.permission_accept),
                getActivity().getString(R.string.permission_cancel)
        };
        builder.setItems(options, (dialog, which) -> {
            //Implements click event for posible selected options
            switch (which) {
                //Accept Permission Request Access to Files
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

    /**
     * Index 0 picks from the gallery and index 1 takes a photo, in the same order as the options
     * array.
     */
    public final void showPhotoSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.select_action);

        String[] options = {
                getActivity().getString(R.string.photo_gallery),
                getActivity().getString(R.string.photo_camera),
        };

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    //Pick an image from the gallery
                    case 0:
                        // The gallery needs no runtime permission check here.
                        openGalleryPicker(ProfileFragment.this);

                        break;
                    //Open camera and take a photo
                    case 1:
                        // The camera only opens after the camera permission is granted.
                        requestCameraPermission(ProfileFragment.this);
                        break;
                }
            }
        });
        builder.show();
    }

    // Show Gallery dialog
    public static void openGalleryPicker(ProfileFragment fragment) {
        // Picks one image from external storage. The result returns to onActivityResult under
        // Utils.GALLERY.
        Intent pictureIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(pictureIntent, Utils.GALLERY);
    }


    /**
     * Opens the capture only on a grant. A permanent denial leads to the settings dialog, and a
     * plain denial does nothing.
     */
    public static void requestCameraPermission(ProfileFragment fragment) {
        Dexter.withContext(fragment.getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        openCameraCapture(fragment);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // check for permanent denial of permission
                        if (response.isPermanentlyDenied()) {
                            // navigate user to app settings
                            UtilsView.showSettingsDialog(fragment.getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest
                                                                           permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Creates the target file first, then saves its absolute path under "image_path" before
     * starting the capture. onActivityResult finds the photo through that path, not through the
     * returned intent. If the file cannot be created, an error message is shown and no capture
     * starts.
     */
    public static void openCameraCapture(ProfileFragment fragment) {
        Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = Utils.createImageFile(fragment.getActivity());
        } catch (IOException ex) {
            // Error occurred while creating the File
            Timber.e(ex);
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            SharedPreferences mPref = fragment.getActivity().getSharedPreferences(
                    "LandaDorActions",
                    Context.MODE_PRIVATE);
            // If the preferences were missing, no path would be saved, and onActivityResult would
            // reopen the source dialog.
            if (mPref != null) {
                mPref.edit().putString("image_path", photoFile.getAbsolutePath()).apply();
            }
            // The authority is the package name plus ".provider", and it must match the
            // FileProvider declared for the app.
            Uri photoURI = FileProvider.getUriForFile(fragment.getActivity(),
                    fragment.getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);

            // From Android N on, file URIs may not be handed to other apps, so the content URI is
            // used there. Older versions get the plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                mediaCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            fragment.startActivityForResult(mediaCaptureIntent, Utils.CAMERA);
        } else {
            ErrorMessage.display(fragment.getActivity());
        }
    }

    //Open website link into user default browser
    public void openPrivacyPolicy(View v) {
        // Log this screen to FirebaseAnalytics
        Bundle bundle = BundleParameters.getSceneName("privacy_policy");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);
        // The link comes from a string resource and opens with ACTION_VIEW in whatever app handles
        // it.
        String url = getString(R.string.general_privacy_policy_link);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    //Open website link into user default browser
    public void openTerms(View v) {

        // Log this screen to FirebaseAnalytics
        Bundle bundle = BundleParameters.getSceneName("terms");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);

        // The terms link opens the same way as the privacy policy.
        String url = getString(R.string.general_terms_link);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    /**
     * Local sign-out happens only after the server confirms. It clears the token in encrypted
     * preferences and the id in plain preferences, signs out of Firebase, then restarts at
     * SplashActivity and finishes this activity. On error the failure is only logged and the user
     * stays signed in. A deleted account ends the same way.
     */
    public final void signOut() {
        //Sign out and clear the stored credentials
        profileRepository.signOut(signedOutListener());
    }

    /**
     * A new listener is built for each call. signOut and account deletion both use it, so both end
     * the same way.
     */
    public final DataObjectListener signedOutListener() {
        return new DataObjectListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onResponse(Object response) {
                Timber.d((String) response);
                // The stored credentials are cleared only when prefsEditor exists. The token is
                // set to an empty string in the encrypted preferences and the id in the plain
                // ones.
                if (prefsEditor != null) {
                    SharedPreferences prefs = DataSec.getEncryptedSharedPreferences(getActivity());
                    prefs.edit().putString("token", "").apply();
                    prefsEditor.putString("id", "").apply();

                }
                // Firebase sign-out and onHide run first. getActivity().finish() comes last, so
                // the activity is still there when SplashActivity is started.
                FirebaseAuth.getInstance().signOut();
                openedListener.onHide();
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void onError(String message) {
                // Only logged, so the user stays signed in locally.
                Timber.e(message);
            }
        };
    }


    /**
     * Leaving the screen, or the app going to the background, triggers the save.
     */
    @Override
    public void onStop() {
        super.onStop();
        UtilsView.hideSoftKeyboard(getActivity());

        // profileChanged is not cleared after sending, so each later stop sends the update again.
        if (profileChanged) {
            JSONObject params = new JSONObject();
            try {
                // Both fields are sent as they stand. The name is not checked against the
                // three-character rule used for the background color.
                params.put("username", nameInput.getText().toString());
                params.put("email", emailInput.getText().toString());

                // With a picture, the compressed file is merged into the request. Without one,
                // only the name and email are sent.
                if (pictureUri != null) {
                    //Compress the image and send it to the server
                    new ImageCompressTask(getActivity(),
                            pictureUri.getPath(),
                            new IImageCompressTaskListener() {
                            @Override
                            public void onComplete(File imagePath) {
                                JSONObject data;
                                try {
                                    // data starts as the plain name and email. processEntityData
                                    // adds the encoded image as described by ProfileRequestData.
                                    data = params;
                                    data = Utils.processEntityData(data,
                                            DataSec.getImageDataUri(imagePath, getActivity()),
                                            ProfileRequestData.class);
                                } catch (IOException e) {
                                    // If encoding the image fails, the request falls back to the
                                    // name and email alone, and the failure is logged with both
                                    // objects.
                                    data = params;
                                    Utils.handleErrorLog(params, data, e);
                                }
                                // The progress bar is hidden whether the update succeeds or fails.
                                profileRepository.update(data, new DataObjectListener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        Timber.e(message);
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable error) {
                                // The name and email are still sent, without the picture.
                                Timber.e("onError %s", error.getMessage());
                                profileRepository.update(params, new DataObjectListener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        Timber.e(message);
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                            }).run();
                } else {
                    Timber.e("send Data To Server without picture !!! ");
                    // The picture-free update hides the progress bar on both outcomes, and its
                    // error message is not logged.
                    profileRepository.update(params, new DataObjectListener() {
                        @Override
                        public void onResponse(Object response) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(String message) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (JSONException error) {
                // A failed put is logged and no update is sent.
                Utils.handleLog(error);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the shared view setup once the view exists.
        UtilsView.setupUI(view, getActivity());
    }
}
