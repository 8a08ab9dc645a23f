/*
 * A form for creating a campaign or editing one, with the mode chosen by whether the "idCamp"
 * argument is non-empty. In edit mode the stored title, body and picture are shown and the picture
 * cannot be tapped. In create mode, tapping the picture leads through permission and source
 * dialogs to the gallery or the camera, and onActivityResult stores the chosen image in imageUri.
 * The check button requires a title and then calls saveCampaign, which sends the data to
 * CampaignsRepository and, on success, leaves through the host's OnBackpressed listener.
 * launchCameraIntent and onActivityResult share the photo path through SharedPreferences, not
 * through a field.
 */
package com.landador.app.fragments.campaigns;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.campaigns.CampaignsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.compressImage.IImageCompressTaskListener;
import com.landador.app.utils.compressImage.ImageCompressTask;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
 * All state is held in public fields that are filled in onCreateView and read later by the click
 * handlers, saveCampaign and onActivityResult.
 */
public class AddNewCampaignFragment extends Fragment {

    public EditText bodyInput;
    public EditText titleInput;
    public ImageView imageHolder;
    public ImageView imageIcon;

    /**
     * These come from the fragment arguments; picture is handed to Glide as the model to load in
     * edit mode.
     */
    public String picture;
    public String placeId;
    public String placeName;
    public String body;
    public String title;
    public String campaignId;
    /**
     * Read from the "count" argument and shown only in create mode, as the number followed by the
     * "connected people" text.
     */
    public int connectedCount;

    public View rootView;
    /**
     * Stays null until the user picks or shoots a picture; saveCampaign adds "coverData" only when
     * it is non-null. Edit mode sets no tap listener on the picture, so edits send text only.
     */
    public Uri imageUri;

    /**
     * Assigned in onAttach and cleared in onDetach; every call site checks isAdded() first, so no
     * call is made while it is null.
     */
    public OnBackpressed backpressListener;
    public CampaignsRepository campaignsRepository;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This changes the soft-input mode of the host activity's window, not only this fragment's
        // views.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.campaignsRepository = new CampaignsRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.new_campaign, container, false);

        // track this screen
        Bundle bundle = BundleParameters.getSceneName("campaign_creation");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);

        // Missing keys leave the strings null and connectedCount 0, which selects create mode
        // because campaignId is empty.
        Bundle extras = this.getArguments();
        if (extras != null) {
            placeId = extras.getString("id_place");
            campaignId = extras.getString("idCamp");
            placeName = extras.getString("placeName");
            title = extras.getString("title");
            body = extras.getString("body");
            picture = extras.getString("picture");
            connectedCount = extras.getInt("count");
        }

        bodyInput = rootView.findViewById(R.id.body_new_campaign);
        titleInput = rootView.findViewById(R.id.title_new_campaign);
        imageHolder = rootView.findViewById(R.id.image_holder);
        imageIcon = rootView.findViewById(R.id.image_icon);

        ImageView rightIcon = rootView.findViewById(R.id.header_right_icon);
        ImageView leftIcon = rootView.findViewById(R.id.header_left_icon);

        GlideApp.with(getActivity()).load(R.drawable.chevron_left).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(leftIcon);
        GlideApp.with(getActivity()).load(R.drawable.check).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(rightIcon);

        imageIcon.setVisibility(View.VISIBLE);

        // For example, arguments carrying "idCamp" give the edit title and prefilled fields, and
        // arguments without it give the add title and the camera placeholder.
        if (!TextUtils.isEmpty(campaignId)) {
            ((TextView) rootView.findViewById(R.id.header_title)).setText(getString(R.string.campaign_edit_title));
            bodyInput.setText(body);
            titleInput.setText(title);
            // The camera icon stays hidden while the picture loads; onLoadFailed shows it again so
            // an empty holder still has a visual.
            imageIcon.setVisibility(View.GONE);

            ProgressBar progressBar = rootView.findViewById(R.id.progress);

            GlideApp.with(getActivity())
                    .load(picture)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            imageIcon.setVisibility(View.VISIBLE);
                            // Returning false leaves Glide to do its normal handling of the target
                            // after a failure.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(imageHolder);

        } else {
            ((TextView) rootView.findViewById(R.id.header_title)).setText(getString(R.string.empty_state_campaigns_places_action_add));

            // Only create mode attaches this listener, so in edit mode the existing picture cannot
            // be replaced.
            rootView.findViewById(R.id.image_holder).setOnClickListener(v -> {
                // If either check passes, the source dialog opens straight away; otherwise the
                // user is first asked to grant storage access.
                if (Utils.checkCameraPermissions(getActivity()) || Utils.checkReadWritePermissions(getActivity())) {
                    showImageSourceDialog();
                } else {
                    // Permission to access is required
                    showFilePermissionDialog();
                }
            });

            // Gives the empty holder a background color until a picture is loaded into it.
            imageHolder.setBackgroundColor(getResources().getColor(R.color.color_icon));

            ProgressBar progressBar = rootView.findViewById(R.id.progress);

            ((TextView) rootView.findViewById(R.id.connect_user)).setText(connectedCount + " " + getString(R.string.general_connected_people));

            // The progress bar is hidden whether the icon loads or fails; on failure Glide shows
            // no_image instead.
            GlideApp.with(getActivity()).load(R.drawable.camera3).
                    diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .error(R.drawable.no_image).into(imageIcon);
            // The tint is applied to whatever drawable ends up in imageIcon, including the error
            // image.
            imageIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The loader is switched on before validation, so every path must switch it off: the
        // failure branch below does it at once, and the save path does it in the repository error
        // callbacks.
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> {
            UtilsView.enableLoader(rootView);
            UtilsView.hideSoftKeyboard(getActivity());

            // The title is the only required field; an empty body is allowed and is simply left
            // out of the request.
            if (!TextUtils.isEmpty(titleInput.getText().toString())) {
                saveCampaign();
            } else {
                if (TextUtils.isEmpty(titleInput.getText().toString())) {
                    rootView.findViewById(R.id.container_title_new_campaign).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    // Flashes the title container in the error color, then sets it to white again
                    // 300 ms later. The no-argument Handler posts to the current thread's looper,
                    // which here is the main thread.
                    new android.os.Handler().postDelayed(() -> rootView.findViewById(R.id.container_title_new_campaign).setBackgroundColor(getResources().getColor(R.color.white)), 300);
                }
                UtilsView.disableLoader(rootView);
            }
        });

        // The left header button leaves the screen through the same listener used after a
        // successful save.
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> {
            if (isAdded()) {
                backpressListener.onPress();
            }
        });

        return rootView;
    }

    /**
     * Builds the request body with only the non-empty title and body. When a new picture was
     * picked, it is compressed and sent base64-encoded as "coverData". A non-empty campaignId
     * chooses update of that campaign, otherwise create under placeId.
     */
    public final void saveCampaign() {
        // Keys are added only for non-empty fields. For example, title "Sale" with an empty body
        // gives {"title":"Sale"}, so an edit that clears the body sends no "body" key at all.
        JSONObject campaignData = new JSONObject();
        try {
            if (!TextUtils.isEmpty(titleInput.getText().toString())) {
                campaignData.put("title", titleInput.getText().toString());
            }
            if (!TextUtils.isEmpty(bodyInput.getText().toString())) {
                campaignData.put("body", bodyInput.getText().toString());
            }

            // The two branches make the same create or update calls; the picture branch first
            // compresses the image and adds "coverData" from inside the compression callback.
            if (imageUri != null) {
                // Only the path part of imageUri is handed to the compressor, so the image source
                // is treated as a file path.
                new ImageCompressTask(getActivity(), imageUri.getPath(), new IImageCompressTaskListener() {
                    @Override
                    public void onComplete(File compressedFile) {
                        try {
                            // The base64 text is made from the compressed file, not from the
                            // picked original.
                            String encoded = com.landador.app.utils.Utils.encodeImageToBase64(getActivity(), Uri.fromFile(compressedFile));
                            campaignData.put("coverData", encoded);

                            // The text fields are disabled while the request runs, and each
                            // callback turns them back on.
                            UtilsView.setAllEditTextEnabled(rootView, false);
                            if (!TextUtils.isEmpty(campaignId)) {
                                campaignsRepository.update(campaignId, campaignData, new DataObjectListener() {
                                    @Override
                                    public void onError(String message) {
                                        // On failure the error is only logged; the fields and the
                                        // save button become usable again so the user can retry.
                                        Timber.e(message);
                                        UtilsView.setAllEditTextEnabled(rootView, true);
                                        UtilsView.disableLoader(rootView);
                                    }

                                    @Override
                                    public void onResponse(Object response) {
                                        // If the fragment has been removed before the reply
                                        // arrives, nothing touches the views or the listener,
                                        // which is null after onDetach.
                                        if (isAdded()) {
                                            UtilsView.setAllEditTextEnabled(rootView, true);
                                            backpressListener.onPress();
                                        }
                                    }
                                });
                            } else {
                                campaignsRepository.create(placeId, campaignData, new DataObjectListener() {
                                    @Override
                                    public void onError(String message) {
                                        Timber.e(message);
                                        UtilsView.setAllEditTextEnabled(rootView, true);
                                        UtilsView.disableLoader(rootView);
                                    }

                                    @Override
                                    public void onResponse(Object response) {
                                        if (isAdded()) {
                                            UtilsView.setAllEditTextEnabled(rootView, true);
                                            backpressListener.onPress();
                                        }

                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Utils.handleLog(e);
                        }
                    }

                    // Nothing is sent; the loader goes off so the user can save again.
                    @Override
                    public void onError(Throwable error) {
                        Timber.e("onError %s", error.getMessage());
                        UtilsView.disableLoader(rootView);
                    }
                }).run();
            } else {
                // With no new picture, the request carries only the text fields, and campaignId
                // again chooses between update and create.
                if (!TextUtils.isEmpty(campaignId)) {
                    campaignsRepository.update(campaignId, campaignData, new DataObjectListener() {
                        @Override
                        public void onError(String message) {
                            Timber.e(message);
                            UtilsView.setAllEditTextEnabled(rootView, true);
                            UtilsView.disableLoader(rootView);
                        }

                        @Override
                        public void onResponse(Object response) {
                            if (isAdded()) {
                                UtilsView.setAllEditTextEnabled(rootView, true);
                                backpressListener.onPress();
                            }
                        }
                    });
                } else {
                    campaignsRepository.create(placeId, campaignData, new DataObjectListener() {
                        @Override
                        public void onError(String message) {
                            Timber.e(message);
                            UtilsView.setAllEditTextEnabled(rootView, true);
                            UtilsView.disableLoader(rootView);
                        }

                        @Override
                        public void onResponse(Object response) {
                            if (isAdded()) {
                                UtilsView.setAllEditTextEnabled(rootView, true);
                                backpressListener.onPress();
                            }

                        }
                    });
                }
            }
        } catch (JSONException e) {
            Utils.handleLog(e);
        }

        // Logs the JSON as it stands when this method returns, after the request calls have been
        // started.
        Timber.d("data : %s", campaignData.toString());
    }


    /**
     * Once the camera permission is granted, the camera opens. A permanent denial offers the
     * settings dialog, while an ordinary denial does nothing. The rationale hook goes on with the
     * request without showing any explanation.
     */
    public void requestCameraPermission() {
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // open camera
                        launchCameraIntent();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            // open setting
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Follows the same pattern as the camera request, but a grant leads to the source dialog. So
     * both paths need storage access before the choice is offered, and the camera path asks for
     * the camera permission only after the camera is picked.
     */
    public final void requestStoragePermission() {
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // show image source choice
                        showImageSourceDialog();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            // open setting
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Show dialog for read/write permission
     */
    public final void showFilePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.permission_access_files);

        String[] items = {getActivity().getString(R.string.permission_accept), getActivity().getString(R.string.permission_cancel)};
        builder.setItems(items, (dialog, which) -> {
            // The index matches the items array: 0 is accept and 1 is cancel.
            switch (which) {
                case 0:
                    // allow access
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
     * Source of the picture ( gallery | camera)
     */
    public final void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_action);

        String[] items = {getActivity().getString(R.string.photo_gallery), getActivity().getString(R.string.photo_camera)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            // The annotation only informs lint; it does not stop this handler from running on
            // older Android versions.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // 0 opens the gallery directly, and 1 opens the camera only after the camera
                // permission check.
                switch (which) {
                    case 0:
                        pickFromGallery();
                        break;
                    case 1:
                        requestCameraPermission();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Pick picture from google drive or storage directory
     */
    public void pickFromGallery() {
        //Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Launching the Intent
        startActivityForResult(intent, Utils.GALLERY);
    }

    /**
     * Launch Camera app to take picture
     */
    public void launchCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            // If the file cannot be created, photoFile stays null and the user sees the generic
            // error message instead of the camera.
            photoFile = com.landador.app.utils.Utils.createImageFile(getActivity());
        } catch (IOException e) {
            Timber.e(e);
        }

        // Continue only if the File was successfully created
        if (photoFile != null) {

            // The path is kept in preferences under "image_path" so that onActivityResult can find
            // the photo even if this fragment instance is recreated while the camera app is open.
            SharedPreferences preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
            if (preferences != null) {
                preferences.edit().putString("image_path", photoFile.getAbsolutePath()).apply();
            }

            // The authority is the package name plus ".provider"; FileProvider.getUriForFile
            // throws IllegalArgumentException if no provider with that authority covers the file.
            Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }

            // The photo is written to the prepared file, and completion arrives in
            // onActivityResult with Utils.CAMERA.
            startActivityForResult(intent, Utils.CAMERA);
        } else {
            ErrorMessage.display(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //Check for result code;
        // 0 == RESULT_CANCELED
        // -1 == RESULT_OK
        if (resultCode == Activity.RESULT_CANCELED) {
            //Operation has been cancelled
            return;
        }

        //Case when we select the picture from Gallery.
        if (requestCode == Utils.GALLERY) {
            //Intent with corresponding data(URI of the picture that has to be loaded).
            if (data != null) {

                // With clip data, only the first item is inspected; if it is a content URI,
                // MainActivity resolves it, and otherwise imageUri keeps its previous value. The
                // cast requires the host to be MainActivity.
                if (data.getClipData() != null) {
                    String uri = data.getClipData().getItemAt(0).getUri().toString();
                    if (uri.startsWith("content")) {
                        imageUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                    }
                } else if (data.getDataString() != null) {
                    imageUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                } else {
                    imageUri = data.getData();
                }

                // The camera placeholder is hidden only when a URI was actually obtained.
                GlideApp.with(getActivity()).load(imageUri).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into((ImageView) rootView.findViewById(R.id.image_holder));
                if (imageUri != null) {
                    imageIcon.setVisibility(View.GONE);
                }
            }

        } else if (requestCode == Utils.CAMERA) {

            // Reads the path saved by launchCameraIntent; an empty value reopens the source dialog
            // so the user can choose again.
            SharedPreferences preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
            String imagePath = preferences.getString("image_path", "");

            if (imagePath == null || imagePath.isEmpty()) {
                showImageSourceDialog();
            } else {
                // A file URI is used so that saveCampaign can pass imageUri.getPath() straight to
                // the compressor.
                imageUri = Uri.fromFile(new File(imagePath));
                GlideApp.with(getActivity()).load(imageUri).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into((ImageView) rootView.findViewById(R.id.image_holder));
            }
            // The placeholder is hidden in both camera branches, including when the source dialog
            // is reopened.
            imageIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnBackpressed; otherwise this cast throws
        // ClassCastException when the fragment is attached.
        this.backpressListener = (OnBackpressed) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.backpressListener = null;
    }

}
