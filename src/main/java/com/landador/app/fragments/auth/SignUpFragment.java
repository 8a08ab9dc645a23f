/*
 * Drives the sign-up profile screen, which collects a username, a birth date and an optional
 * profile photo and submits them through AuthRepository. The Start button is enabled only while
 * both text fields are non-blank, and a click hands the form to buildAndSubmitProfile. That method
 * builds a JSON profile, adds a Base64 avatar when a photo was picked, and sends it through
 * updateUsername, which on success asks the repository to validate the user data. Photos come
 * either from the gallery or from the camera, after permission dialogs. Their results arrive in
 * onActivityResult and set imageUri, which buildAndSubmitProfile reads later. The camera path
 * depends on launchCameraIntent first saving the target file path under "image_path" in the same
 * preferences file.
 */
package com.landador.app.fragments.auth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Me;
import com.landador.app.interfaces.OnFragmentOpenedInterface;
import com.landador.app.repositories.auth.AuthRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.compressImage.IImageCompressTaskListener;
import com.landador.app.utils.compressImage.ImageCompressTask;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed.CameraPermissionListener;
import unnamed.SignUpResponseListener;

public class SignUpFragment extends Fragment {
    /**
     * Host activity, cast in onAttach; it must implement OnFragmentOpenedInterface or the cast
     * throws ClassCastException.
     */
    public OnFragmentOpenedInterface fragmentListener;
    public View rootView;
    public EditText usernameEditText;
    public TextView birthDateText;
    public Button startButton;
    /**
     * Set by the two text watchers; the Start button is enabled only while both are true.
     */
    public boolean usernameFilled, birthDateFilled;
    public SharedPreferences preferences;
    /**
     * Photo chosen in onActivityResult; null means the profile is sent without an avatar.
     */
    public Uri imageUri;
    public ScrollView scrollView;
    public LottieAnimationView progressBar;
    public AuthRepository authRepository;
    /**
     * Read from the field when Start is clicked and used by buildAndSubmitProfile, so it must be
     * set before that call.
     */
    public String username;


    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        fragmentListener = (OnFragmentOpenedInterface) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Safe to call here because onAttach, which sets fragmentListener, always runs before
        // onCreate.
        fragmentListener.onHide();
        authRepository = new AuthRepository(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sign_up, container, false);
        usernameEditText = rootView.findViewById(R.id.username_profil);
        birthDateText = rootView.findViewById(R.id.birth_date_profil);
        scrollView = rootView.findViewById(R.id.scroll_view_sign_up);
        progressBar = rootView.findViewById(R.id.progress_bar);

        // Recolours every layer of the Lottie progress animation white; the "**" key path matches
        // all of its content.
        SimpleColorFilter filter = new SimpleColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        KeyPath keyPath = new KeyPath("**");
        LottieValueCallback<ColorFilter> callback = new LottieValueCallback<>(filter);
        progressBar.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback);

        startButton = rootView.findViewById(R.id.started);

        Bundle bundleAnalytics = BundleParameters.getSceneName("sign_up");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundleAnalytics);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(getString(R.string.profile_profile));
        title.setTextColor(getResources().getColor(R.color.white));
        rootView.findViewById(R.id.back).setVisibility(View.GONE);
        // Same preferences file that launchCameraIntent writes "image_path" to, so
        // onActivityResult can read back the camera file path.
        preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);

        rootView.findViewById(R.id.pic_profil).setOnClickListener(v ->  {
            // The permission dialog appears only when both the read/write check and the camera
            // check fail; if either permission is already held, the photo options open directly.
            if (!Utils.checkReadWritePermissions(getActivity()) && !Utils.checkCameraPermissions(getActivity())) {
                showFilePermissionDialog();
            } else {
                showPhotoOptionsDialog();
            }
            usernameEditText.clearFocus();
        });

        birthDateText.setOnClickListener(v -> {
            showBirthDatePicker(birthDateText);
            UtilsView.hideSoftKeyboard(getActivity());
            usernameEditText.clearFocus();
        });

        // Hides the keyboard and clears focus on each touch-down in the form; returning false lets
        // the scroll view still handle the gesture.
        scrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                UtilsView.hideSoftKeyboard(getActivity());
                usernameEditText.clearFocus();
            }
            return false;
        });

        startButton.setOnClickListener(v -> {
            UtilsView.hideSoftKeyboard(getActivity());
            username = usernameEditText.getText().toString();
            String bithday = birthDateText.getText().toString();
            // Unlike the watchers, this check does not trim, but the watchers already keep the
            // button disabled for blank input. The button is cleared and disabled with the spinner
            // shown until updateUsername reports an error.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(bithday)) {
                startButton.setText("");
                startButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                buildAndSubmitProfile();
            }
        });

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both watchers run the same check, so the button state reflects whichever field
                // changed last together with the other field's saved flag.
                usernameFilled = s.toString().trim().length() != 0;
                if (birthDateFilled && usernameFilled) {
                    startButton.setEnabled(true);
                    startButton.setAlpha(1);
                } else {
                    startButton.setEnabled(false);
                    startButton.setAlpha(0.4f);
                }
            }
        });

        birthDateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                birthDateFilled = s.toString().trim().length() != 0;
                if (birthDateFilled && usernameFilled) {
                    startButton.setEnabled(true);
                    startButton.setAlpha(1);
                } else {
                    startButton.setEnabled(false);
                    startButton.setAlpha(0.4f);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentListener.onHide();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());

        // Each touch event on the username field schedules a scroll to the bottom 400 ms later;
        // returning false lets the field still take focus.
        rootView.findViewById(R.id.username_profil).setOnTouchListener((v, event) -> {
            scrollView.postDelayed(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN), 400);
            return false;
        });
    }

    /**
     * Opens a date picker that starts on today but cannot go past the date 13 years ago; the
     * chosen date is written as dd/MM/yyyy, the exact pattern buildAndSubmitProfile parses.
     */
    public final void showBirthDatePicker(TextView birthDateEditText) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Latest selectable birth date is 13 years before today
        c.setTime(new Date());
        c.add(Calendar.YEAR, -13);
        long maxDate = c.getTime().getTime();

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (view, selectedYear, monthOfYear, dayOfMonth) -> {

                Calendar calendar = Calendar.getInstance();
                // DatePicker months are zero-based, and so is Calendar.set, so the value passes
                // through unchanged; picking 5 March 2005 yields "05/03/2005".
                calendar.set(selectedYear, monthOfYear, dayOfMonth);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                String selectedDate = dateFormat.format(calendar.getTime());
                birthDateEditText.setText(selectedDate);

        }, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(maxDate);
        if (!datePickerDialog.isShowing()) {
            datePickerDialog.show();
        }
    }

    /**
     * Asks for storage write permission through Dexter. A grant opens the photo options, and a
     * permanent denial sends the user to the settings dialog. A plain denial does nothing, and a
     * rationale request simply continues the request.
     */
    public final void requestStoragePermission() {
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        openPhotoOptions(SignUpFragment.this);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Converts the dd/MM/yyyy birth date to the server format. Parse and format both use the
     * default time zone, so "05/03/2005" becomes "2005-03-05T00:00:00.000Z" with a literal Z. A
     * parse or JSON failure is logged and nothing is submitted, which leaves the button disabled
     * and the spinner showing.
     */
    public final void buildAndSubmitProfile() {
        String birthDate = birthDateText.getText().toString();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        JSONObject profile = new JSONObject();

        try {
            profile.put("username", username);
            profile.put("birthday", newFormat.format(formatter.parse(birthDate)));

            // With a picked image, the profile is submitted only from the compression callbacks,
            // with "avatarData" once it has been added. Without one, it is submitted directly.
            if (imageUri != null) {
                // The compressed file is Base64-encoded with Utils.encodeImageToBase64 and added
                // as "avatarData"; a JSONException there is logged and the profile is still
                // submitted.
                new ImageCompressTask(getActivity(), imageUri.getPath(), new IImageCompressTaskListener() {
                    @Override
                    public void onComplete(File compressedFile) {
                        try {
                            String imageInString = Utils.encodeImageToBase64(getActivity(), Uri.fromFile(compressedFile));
                            profile.put("avatarData", imageInString);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.handleLog(e);
                        }
                        submitProfileData(SignUpFragment.this, profile);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // A compression error is logged, and the profile is submitted without
                        // "avatarData".
                        Timber.e("onError %s", error.getMessage());
                        submitProfileData(SignUpFragment.this, profile);
                    }
                }).run();
            } else {
                updateUsername(profile);
            }
        } catch (JSONException | ParseException e) {
            Utils.handleLog(e);
        }
        Timber.d("putUsername : %s", profile.toString());
    }

    /**
     * Sends the profile through AuthRepository. An error restores the Start button and hides the
     * spinner so the user can retry. A success, whose data is cast to Me, goes on to
     * validateUserData with a SignUpResponseListener bound to this fragment.
     */
    public final void updateUsername(JSONObject profile) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(),
                R.style.MyAlertDialogStyle);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        authRepository.updateUsername(profile, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
                progressDialog.dismiss();
                startButton.setText(R.string.continuer);
                startButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object data) {
                Timber.d("data : %s", ((Me) data).toString());
                progressDialog.setMessage(getString(R.string.please_wait));
                authRepository.validateUserData(new SignUpResponseListener(SignUpFragment.this));
            }
        });
    }

    /**
     * Index 0 of the items is the accept action, which starts the storage permission request;
     * index 1 only closes the dialog.
     */
    public final void showFilePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.permission_access_files);

        String[] actions = {getActivity().getString(R.string.permission_accept),
                getActivity().getString(R.string.permission_cancel)};
        builder.setItems(actions, (dialog, which) -> {
                switch (which) {
                    case 0:
                        requestStoragePermission();
                        break;
                    case 1:
                        dialog.dismiss();
                }
        });
        builder.show();
    }

    /**
     * Index 0 opens the gallery picker; index 1 requests the camera permission through
     * CameraPermissionListener, which receives this fragment.
     */
    public final void showPhotoOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_action);

        String[] actions = {getActivity().getString(R.string.photo_gallery),
                getActivity().getString(R.string.photo_camera)};
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openGallery(SignUpFragment.this);
                        break;
                    case 1:
                        requestCameraPermission(SignUpFragment.this);
                }
            }
        });
        builder.show();
    }

    /**
     * Gallery results come back to onActivityResult under Utils.GALLERY.
     */
    public static void openGallery(SignUpFragment fragment) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(galleryIntent, Utils.GALLERY);
    }

    public static void requestCameraPermission(SignUpFragment fragment) {
        Dexter.withContext(fragment.getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(
                        new CameraPermissionListener(fragment)
                ).check();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is checked for the camera only. A pick that returns no Intent is skipped
        // through the null check.
        if (requestCode == Utils.GALLERY) {
            if (data != null) {
                if (data.getClipData() != null) {
                    String uri = data.getClipData().getItemAt(0).getUri().toString();
                    if (uri.startsWith("content")) {
                        // A clip-data result whose first URI is not a content URI leaves imageUri
                        // unchanged; a content URI and a plain data string both go through
                        // MainActivity.handleFilesFromDrive, which requires the host to be a
                        // MainActivity.
                        imageUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                    }
                } else if (data.getDataString() != null) {
                    // get files from drive
                    imageUri = ((MainActivity) getActivity()).handleFilesFromDrive(data);
                } else {
                    imageUri = data.getData();
                }

                // Shows the picked image as a circle in the profile picture view and hides the
                // sign-up placeholder image on top of it.
                GlideApp.with(getActivity()).load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .apply(RequestOptions.circleCropTransform())
                        .into((ImageView) rootView.findViewById(R.id.pic_profil));
                rootView.findViewById(R.id.pic_sign_up).setVisibility(View.GONE);
            }
        } else if (requestCode == Utils.CAMERA && resultCode == Activity.RESULT_OK) {
            // The camera writes to a file instead of returning data, so its path comes from the
            // preference stored in launchCameraIntent. An empty or missing value skips the update,
            // and so does a cancelled capture, whose file stays empty.
            String imagePath = preferences.getString("image_path", "");
            if (imagePath != null && !imagePath.isEmpty()) {
                File file = new File(imagePath);
                imageUri = Uri.fromFile(file);
                Timber.d("Photo Absolut Path %s", imagePath);

                GlideApp.with(getActivity()).load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(R.drawable.image_placeholder_small)
                        .apply(RequestOptions.circleCropTransform())
                        .into((ImageView) rootView.findViewById(R.id.pic_profil));
                rootView.findViewById(R.id.pic_sign_up).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prepares a camera capture into a new file from Utils.createImageFile. The file's absolute
     * path is saved before launching, because the camera returns no data and onActivityResult
     * reads the path back from preferences. If the file cannot be created, an error message is
     * shown and the camera is not launched.
     */
    public static void launchCameraIntent(SignUpFragment fragment) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = Utils.createImageFile(fragment.getActivity());
        } catch (IOException ex) {
            Utils.handleLog(ex);
        }

        if (photoFile != null) {
            SharedPreferences prefs = fragment.getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
            if (prefs != null) {
                prefs.edit().putString("image_path", photoFile.getAbsolutePath()).apply();
            }
            // The FileProvider authority is the package name plus ".provider", so the manifest's
            // provider must declare that same authority.
            Uri photoURI = FileProvider.getUriForFile(fragment.getActivity(),
                    fragment.getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
            // From Android N a content URI from FileProvider is passed to the camera; older
            // versions get a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            fragment.startActivityForResult(intent, Utils.CAMERA);
        } else {
            ErrorMessage.display(fragment.getActivity());
        }
    }

    /**
     * Static entry point used by the compression callbacks; it only forwards to updateUsername.
     */
    public static void submitProfileData(SignUpFragment fragment, JSONObject profile) {
        fragment.updateUsername(profile);
    }

    /**
     * Static entry point used after the storage permission is granted; it only forwards to
     * showPhotoOptionsDialog.
     */
    public static void openPhotoOptions(SignUpFragment fragment) {
        fragment.showPhotoOptionsDialog();
    }
}
