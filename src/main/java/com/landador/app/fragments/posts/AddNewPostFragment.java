/*
 * Shows a form for writing a post about a place or event, with an optional picture, and sends it
 * through PostsRepository. onCreateView reads the target ids from the fragment arguments and wires
 * the header buttons. The check button validates the text and calls submitPost. Tapping the
 * picture area leads through permission and source dialogs to the gallery picker or a camera
 * request, and onActivityResult stores the chosen picture in imageUri. For a camera shot,
 * launchCamera saves the target file path in shared preferences and onActivityResult reads it
 * back. submitPost turns the text, target and any compressed Base64 picture into one JSON object
 * for repository.create.
 */
package com.landador.app.fragments.posts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Place;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.posts.PostsRepository;
import com.landador.app.utils.ErrorMessage;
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

import unnamed.CameraPermissionListener;
import unnamed.PostCreateListener;

/**
 * Fragment that collects the text and optional picture for a new post and hands them to
 * PostsRepository.
 */
public class AddNewPostFragment extends Fragment {

    public View rootView;
    public ImageView imageIcon;
    public ImageView imageHolder;
    /**
     * Set only by onActivityResult. When it is non-null, submitPost compresses the picture and
     * attaches it; when it is null, only text is sent.
     */
    public Uri imageUri;

    public EditText bodyText;

    /**
     * Both ids come from the arguments and stay null when there are no arguments. submitPost skips
     * any id that is null or empty.
     */
    public String placeId;
    public String eventId;
    public Place place;
    public PostsRepository repository;

    /**
     * Assigned in onAttach and cleared in onDetach. It is used only by the back button in the
     * header.
     */
    public OnBackpressed backpressedListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnBackpressed, otherwise this cast throws
        // ClassCastException while the fragment attaches.
        backpressedListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so it exists before any view callback can call submitPost.
        repository = new PostsRepository(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_post, container, false);
        Bundle bundle = getArguments();
        bodyText = rootView.findViewById(R.id.body_new_post);
        // Without arguments, placeId, eventId and place stay null, and the post is sent with text
        // only.
        if(bundle != null) {
            placeId = bundle.getString("id_place");
            eventId = bundle.getString("id_event");
            place = bundle.getParcelable("place");
        }

        imageHolder = rootView.findViewById(R.id.image_holder);
        imageIcon = rootView.findViewById(R.id.image_icon);

        ImageView left = rootView.findViewById(R.id.header_left_icon);
        ImageView right = rootView.findViewById(R.id.header_right_icon);
        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(left);
        GlideApp.with(getActivity())
                .load(R.drawable.check)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(right);

        TextView title = rootView.findViewById(R.id.header_title);
        title.setText(getString(R.string.share_something));


        // The input is locked and the loader shown before the text is checked. On the empty path
        // both are restored right away. On the non-empty path nothing here restores them; for a
        // picture post only the compressor's onError does.
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(view -> {
            UtilsView.hideSoftKeyboard(getActivity());
            bodyText.setEnabled(false);
            UtilsView.enableLoader(rootView);
            String body = bodyText.getText().toString();
            // TextUtils.isEmpty is true only for null or a zero-length string. A body of spaces,
            // such as "   ", is not empty and is submitted.
            if(!TextUtils.isEmpty(body)) {
                submitPost(body);
            } else {
                bodyText.setBackgroundColor(getResources().getColor(R.color.color_error_input));
                // Flashes the error colour, then resets the background to white after 300 ms on
                // the main thread's Handler.
                new Handler().postDelayed(() -> bodyText.setBackgroundColor(getResources().getColor(R.color.white)), 300);
                bodyText.setEnabled(true);
                UtilsView.disableLoader(rootView);
            }

        });

        rootView.findViewById(R.id.image_holder).setOnClickListener(view -> {
            // The source dialog opens when either check passes. The storage permission dialog
            // appears only when both checks fail.
            if (Utils.checkReadWritePermissions(getActivity()) || Utils.checkCameraPermissions(getActivity())) {
                showPhotoSourceDialog();
            } else {
                showPermissionDialog();
            }
        });

        rootView.findViewById(R.id.header_left_layout).setOnClickListener(view -> {
            // onDetach nulls backpressedListener, so the isAdded check keeps a late click from
            // reaching a null listener.
            if(isAdded()) {
                backpressedListener.onPress();
            }
        });
            imageHolder.setBackgroundColor(getResources().getColor(R.color.color_icon));

        ProgressBar progressBar = rootView.findViewById(R.id.progress);
        imageIcon.setVisibility(View.VISIBLE);
        // Loads the camera placeholder icon. The progress bar is hidden whether the load succeeds
        // or fails. Returning false from both callbacks lets Glide still put the image, or the
        // no_image error drawable, into imageIcon.
        GlideApp.with(getActivity())
                .load(R.drawable.camera3)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .error(R.drawable.no_image)
                .into(imageIcon);
            // The SRC_IN filter tints whatever imageIcon shows with colorPrimary, including the
            // error drawable.
            imageIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        return rootView;
    }

    /**
     * Builds the request body and sends it, either right away or after the picture has been
     * compressed and encoded.
     */
    public final void submitPost(String body) {
        JSONObject data = new JSONObject();
        try {
            if(placeId != null && !placeId.isEmpty()) {
                data.put("id", placeId);
                data.put("type", "place");
            }

            // This runs after the place block, so an event overwrites "id" and "type". For
            // example, with placeId "p1" and eventId "e1" the body gets id "e1" and type "event".
            if(eventId != null && !eventId.isEmpty()) {
                data.put("id", eventId);
                data.put("type", "event");
            }

            data.put("text", body);

            if (imageUri != null) {

                // The URI path is passed to the compressor as a file path string. The JSON object
                // captured here is filled in further and sent from inside onComplete.
                ImageCompressTask imageCompressTask = new ImageCompressTask(getActivity(), imageUri.getPath(), new IImageCompressTaskListener() {
                    @Override
                    public void onComplete(File compressedFiles) {
                        try {
                            // The compressed file, not the original, is Base64-encoded and stored
                            // under "coverData" before create is called.
                            String encodedImage = Utils.encodeImageToBase64(getActivity(), Uri.fromFile(compressedFiles));
                            data.put("coverData", encodedImage);

                            repository.create(data, new PostCreateListener(AddNewPostFragment.this));
                        } catch (JSONException e) {
                            Utils.handleLog(e);
                        }
                    }

                    // On a compression failure create is not called; the text and the check are
                    // given back so the user can send again.
                    @Override
                    public void onError(Throwable error) {
                        Timber.e("onError "+error.getMessage());
                        bodyText.setEnabled(true);
                        UtilsView.disableLoader(rootView);
                    }
                });
                // run() is called directly here, on the thread that called submitPost, and this
                // method starts no other thread.
                imageCompressTask.run();
            } else {
                // With no picture, the text and target are sent at once without compression.
                repository.create(data, new PostCreateListener(AddNewPostFragment.this));
            }


        } catch (JSONException e) {
            Utils.handleLog(e);
        }
    }

    /**
     * Static entry point that asks Dexter for CAMERA and leaves the outcome to
     * CameraPermissionListener, which holds the fragment.
     */
    public static void requestCameraPermission(AddNewPostFragment addNewPostFragment) {

        Dexter.withContext(addNewPostFragment.getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new CameraPermissionListener(addNewPostFragment)).check();
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE. When granted, the photo source dialog opens.
     */
    public final void requestStoragePermission() {

        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        onStoragePermissionGranted(AddNewPostFragment.this);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // Only a permanent denial opens the settings dialog. A plain denial does
                        // nothing, and the user can tap the picture area again.
                        if (response.isPermanentlyDenied()) {
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without showing any rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();

    }

    public final void showPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.permission_access_files);

        String[] options = {getActivity().getString(R.string.permission_accept), getActivity().getString(R.string.permission_cancel)};
        // Item 0 is "accept" and starts the storage request. Item 1 is "cancel" and only closes
        // the dialog.
        builder.setItems(options, (dialog, which) -> {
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

    /**
     * Static bridge the Dexter listener uses to open the source dialog on this instance.
     */
    public static void onStoragePermissionGranted(AddNewPostFragment addNewPostFragment) {
        addNewPostFragment.showPhotoSourceDialog();
    }

    public final void showPhotoSourceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_action);
        String[] options = {getActivity().getString(R.string.photo_gallery), getActivity().getString(R.string.photo_camera)};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the gallery directly. Item 1 does not start the camera here; it
                // first asks for the camera permission.
                switch (which) {
                    case 0: // gallery
                        pickFromGallery(AddNewPostFragment.this);
                        break;
                    case 1: //camera
                        requestCameraPermission(AddNewPostFragment.this);
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * The picked image comes back in onActivityResult under Utils.GALLERY.
     */
    public static void pickFromGallery(AddNewPostFragment addNewPostFragment) {

        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        addNewPostFragment.startActivityForResult(pickPhotoIntent, Utils.GALLERY);
    }

    public static void launchCamera(AddNewPostFragment addNewPostFragment) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If createImageFile throws, photoFile stays null and an error message is shown instead of
        // starting the camera.
        File photoFile = null;
        try {
            photoFile = Utils.createImageFile(addNewPostFragment.getActivity());

        } catch (IOException ex) {
            Utils.handleLog(ex);
        }
        if (photoFile != null) {

            // The path is kept in the "LandaDorActions" preferences under "image_path". When
            // EXTRA_OUTPUT is given, the camera result carries no picture, so onActivityResult
            // reads the path back from there.
            SharedPreferences sharedPreferences = addNewPostFragment.getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                sharedPreferences.edit().putString("image_path", photoFile.getAbsolutePath()).apply();
            }

            // The authority is the package name plus ".provider". getUriForFile throws
            // IllegalArgumentException unless a FileProvider with that authority and a matching
            // path is declared.
            Uri photoURI = FileProvider.getUriForFile(addNewPostFragment.getActivity(),
                    addNewPostFragment.getActivity().getApplicationContext().getPackageName() + ".provider",
                    photoFile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }

            addNewPostFragment.startActivityForResult(takePictureIntent, Utils.CAMERA);
        } else {
            ErrorMessage.display(addNewPostFragment.getActivity());
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_CANCELED is filtered out, and imageUri keeps its earlier value in that case.
        // Any other result code is processed.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == Utils.GALLERY) {

            if (data != null) {
                // With clip data, only a first item whose URI starts with "content" is resolved
                // through MainActivity. Otherwise imageUri is left unchanged.
                if (data.getClipData() != null) {
                    if (data.getClipData().getItemAt(0).getUri().toString().startsWith("content")) {
                        imageUri = ((MainActivity)getActivity()).handleFilesFromDrive(data);
                    }
                } else {
                    if (data.getDataString() != null) {
                        imageUri = ((MainActivity)getActivity()).handleFilesFromDrive(data);
                    } else {
                        imageUri = data.getData();
                    }
                }

                // The load runs even when imageUri is null, but the camera icon is hidden only
                // once a picture URI exists.
                GlideApp.with(getActivity())
                        .load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into((ImageView) rootView.findViewById(R.id.image_holder));

                if (imageUri != null) {
                    imageIcon.setVisibility(View.GONE);
                }
            }


        } else if (requestCode == Utils.CAMERA) {

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
            // The default is an empty string, and an empty path reopens the source dialog instead
            // of showing a picture.
            String picturePath = sharedPreferences.getString("image_path", "");

            if (picturePath != null && !picturePath.isEmpty()) {

                imageUri = Uri.fromFile(new File(picturePath));
                GlideApp.with(getActivity())
                        .load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into((ImageView) rootView.findViewById(R.id.image_holder));

            } else {
                showPhotoSourceDialog();
            }

            // Here the icon is hidden in both branches, including when no stored path was found.
            imageIcon.setVisibility(View.GONE);

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach. The header back click checks isAdded
        // before using it.
        backpressedListener = null;
    }

}
