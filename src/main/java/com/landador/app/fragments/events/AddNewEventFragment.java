/*
 * Screen for creating an event at a place, or editing one when the arguments carry an event id.
 * onCreateView reads the arguments, binds the views and wires every listener. Date and time
 * dialogs fill the date fields and the dateStart and dateEnd fields, while the picture flow runs
 * through permission checks and a gallery or camera intent into onActivityResult, which sets
 * imageUri; the guest dialog's chosen user ids come back through onActivityResult too. The header
 * check button validates the form, then saveEvent serializes it, optionally attaches a compressed
 * base64 cover, and saves or updates through the repository. The host context must implement
 * OnBackpressed, which is called to leave the screen.
 */
package com.landador.app.fragments.events;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.landador.app.beans.Event;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.events.EventsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.serializer.EventCreateSerializer;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsDate;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.compressImage.IImageCompressTaskListener;
import com.landador.app.utils.compressImage.ImageCompressTask;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed.CameraPermissionListener;
import unnamed.EventDetailListener;
import unnamed.EventSaveListener;
import unnamed.ImageLoadListener;

public class AddNewEventFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult and setTargetFragment; they are distinct so
     * the switch in onActivityResult can tell gallery, camera and guest-list results apart.
     */
    private static final int RESULT_FROM_GALLERY = 1;
    private static final int RESULT_FROM_CAMERA = 2;
    private static final int RESULT_PEOPLE_TO_INVITE = 300;

    /**
     * Read from the "isPrivate" argument; when true the people-to-invite section is shown first,
     * whatever the public switch says.
     */
    public boolean isPrivate = false;
    /**
     * Set only when a non-empty event id arrives in the arguments, and passed on to the guest
     * dialog.
     */
    public boolean isEdit = false;
    /**
     * Held between onAttach and onDetach; it is null after detach, so callers check isAdded first.
     */
    public OnBackpressed backListener;
    public EditText NameEdit;
    public EditText aboutEdit;
    public TextView startDate;
    public TextView endDate;
    public Switch publicSwitch;
    public Switch inviteFollowersSwitch;
    public LinearLayout peopleLayout;
    public TextView peopleToInviteText;
    public EventsRepository repository;
    /**
     * Starts empty and is replaced by the list returned from the guest dialog; the serializer
     * receives whichever list is current when saving starts.
     */
    public List<String> invitedUserIds = new ArrayList<>();
    /**
     * Taken from the "id_place" argument and handed to the serializer; it stays null when no
     * arguments are given.
     */
    public String placeId;
    public TextView headerTitle;
    public TextView titleHolder;
    public ImageView imageHolder;

    /**
     * Both dates start at construction time, so dateEnd is not after dateStart until the time
     * pickers set them; the save check then rejects the form.
     */
    public Date dateStart = new Date();
    public Date dateEnd = new Date();
    public ImageView imageIcon;
    public RelativeLayout pictureHolder;
    public ProgressBar progressBar;
    public Event event;
    /**
     * Null until a gallery or camera result arrives; saveEvent attaches a cover image only when it
     * is set.
     */
    public Uri imageUri;
    public View rootView;
    /**
     * A non-empty value switches the screen to edit mode and makes saving call updateEvent instead
     * of repository.save.
     */
    public String eventId;

    public AddNewEventFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement OnBackpressed.
        backListener = (OnBackpressed) context;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window so the focused field stays in view while the soft keyboard is
        // open, instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        repository = new EventsRepository(getActivity());
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_new_event, container, false);

        // Set Place Id on creation
        Bundle bundle = getArguments();
        // Missing keys give null strings and a false isPrivate, which is the create-mode default.
        if (bundle != null) {
            placeId = bundle.getString("id_place");
            eventId = bundle.getString("id_event");
            isPrivate = bundle.getBoolean("isPrivate");
            Timber.d("isPrivate %s", isPrivate);
        }


        // Get views
        NameEdit = rootView.findViewById(R.id.event_name);
        aboutEdit = rootView.findViewById(R.id.event_about);
        startDate = rootView.findViewById(R.id.event_start_date);
        endDate = rootView.findViewById(R.id.event_end_date);
        peopleLayout = rootView.findViewById(R.id.open_people);
        publicSwitch = rootView.findViewById(R.id.event_is_public);
        inviteFollowersSwitch = rootView.findViewById(R.id.switch_invite_followers);
        peopleToInviteText = rootView.findViewById(R.id.people_to_invite);
        imageHolder = rootView.findViewById(R.id.image_holder);
        imageIcon = rootView.findViewById(R.id.image_icon);
        pictureHolder = rootView.findViewById(R.id.picture_event_holder);
        titleHolder = rootView.findViewById(R.id.title_holder);

        ImageView headerLeft = rootView.findViewById(R.id.header_left_icon);
        ImageView headerRight = rootView.findViewById(R.id.header_right_icon);
        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(headerLeft);
        GlideApp.with(getActivity())
                .load(R.drawable.check)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(headerRight);
        headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.event_create_event));


        Date startDate = new Date();
        String startDay = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(startDate);
        String startDateHour = new SimpleDateFormat("HH:mm a", Locale.getDefault()).format(startDate);
        // The end hint is the start time plus 3,600,000 ms, so a form opened at 14:20 hints an end
        // one hour later, at 15:20 on the same date string.
        String endDateHour = new SimpleDateFormat("HH:mm a", Locale.getDefault()).format(new Date(startDate.getTime() + 3600 * 1000));

        this.startDate.setHint(startDay + " " + startDateHour);
        this.endDate.setHint(startDay + " " + endDateHour);

        progressBar = rootView.findViewById(R.id.progress);
        // Edit mode logs its own scene name and asks the repository for the event's details,
        // handing this fragment to the detail listener; create mode instead shows a tinted camera
        // icon over a plain background as the empty cover.
        if (!TextUtils.isEmpty(eventId)) {
            headerTitle.setText(R.string.event_editevent);
            Bundle params = BundleParameters.getSceneName("place_event_edition");
            FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", params);
            isEdit = true;
            repository.detail(eventId, new EventDetailListener(this));
        } else {
            Bundle params = BundleParameters.getSceneName("place_event_creation");
            FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", params);
            imageHolder.setBackgroundColor(getResources().getColor(R.color.color_icon));
            imageIcon.setVisibility(View.VISIBLE);
            GlideApp.with(getActivity())
                    .load(R.drawable.camera3)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new ImageLoadListener(this))
                    .error(R.drawable.no_image)
                    .into(imageIcon);
            // SRC_IN keeps the icon's shape and paints it entirely in the primary color.
            imageIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        }

        // Date time picker
        this.startDate.setOnClickListener(this::showStartDatePicker);
        endDate.setOnClickListener(this::showEndDatePicker);

        // Show people to invite
        peopleLayout.setOnClickListener(v -> {
            // The guest dialog gets the event id and edit flag so it can work on an existing
            // event's guest list.
            Bundle guestsArgs = new Bundle();
            guestsArgs.putString("id_event", eventId);
            guestsArgs.putBoolean("isEdit", isEdit);
            GuestsToInviteFragment newFragment = new GuestsToInviteFragment();
            newFragment.setArguments(guestsArgs);
            FragmentManager fm = getFragmentManager();
            // Any earlier dialog with the same tag is removed first so only one guest dialog is
            // shown at a time.
            Fragment frag = fm.findFragmentByTag("GuestsToInviteFragment");
            if (frag != null) {
                fm.beginTransaction().remove(frag).commit();
            }
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
            // The request code set here is the one onActivityResult matches to read back the
            // chosen user ids.
            newFragment.setTargetFragment(AddNewEventFragment.this, RESULT_PEOPLE_TO_INVITE);
            newFragment.show(getFragmentManager().beginTransaction(), "GuestsToInviteFragment");
        });

        // Create, Save, event
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> {

            // The loader, hidden check icon and disabled button keep the user from pressing save
            // twice while the request runs.
            UtilsView.enableLoader(rootView);
            UtilsView.hideSoftKeyboard(getActivity());

            rootView.findViewById(R.id.header_right_icon).setVisibility(View.GONE);
            rootView.findViewById(R.id.progress_valid).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.header_right_layout).setEnabled(false);

            // The form is rejected when the name or either date field is empty, or when the end is
            // not strictly after the start. For example, start 10:00 and end 10:00 fails because
            // after() is false for equal dates.
            if (TextUtils.isEmpty(NameEdit.getText().toString()) || TextUtils.isEmpty(this.startDate.getText().toString())
                    || TextUtils.isEmpty(endDate.getText().toString()) || !dateEnd.after(dateStart)) {
                // check for start date and end date before sending request
                if (dateEnd.before(dateStart)) {
                    // A wrong date order flashes both date containers in the error color for 300
                    // ms before they return to white.
                    rootView.findViewById(R.id.container_event_start_date).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    rootView.findViewById(R.id.container_event_end_date).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    new Handler().postDelayed(() -> {
                        rootView.findViewById(R.id.container_event_start_date).setBackgroundColor(getResources().getColor(R.color.white));
                        rootView.findViewById(R.id.container_event_end_date).setBackgroundColor(getResources().getColor(R.color.white));
                    }, 300);
                }
                // Equal start and end get the same flash, because equality passes neither before()
                // nor after().
                if (dateEnd.equals(dateStart)) {

                    rootView.findViewById(R.id.container_event_start_date).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    rootView.findViewById(R.id.container_event_end_date).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    new Handler().postDelayed(() -> {
                        rootView.findViewById(R.id.container_event_start_date).setBackgroundColor(getResources().getColor(R.color.white));
                        rootView.findViewById(R.id.container_event_end_date).setBackgroundColor(getResources().getColor(R.color.white));
                    }, 300);
                }
                //TODO specify error and information to user
                if (TextUtils.isEmpty(NameEdit.getText().toString())) {
                    rootView.findViewById(R.id.container_event_name).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    new Handler().postDelayed(() -> rootView.findViewById(R.id.container_event_name).setBackgroundColor(getResources().getColor(R.color.white)), 300);
                }
                if (TextUtils.isEmpty(this.startDate.getText().toString())) {
                    rootView.findViewById(R.id.container_event_start_date).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    new Handler().postDelayed(() -> rootView.findViewById(R.id.container_event_start_date).setBackgroundColor(getResources().getColor(R.color.white)), 300);
                }
                if (TextUtils.isEmpty(endDate.getText().toString())) {
                    rootView.findViewById(R.id.container_event_end_date).setBackgroundColor(getResources().getColor(R.color.color_error_input));
                    new Handler().postDelayed(() -> rootView.findViewById(R.id.container_event_end_date).setBackgroundColor(getResources().getColor(R.color.white)), 300);
                }
                // Each failing field flashes on its own, and the loader is turned off so the user
                // can correct the form and retry.
                UtilsView.disableLoader(rootView);
            } else {
                saveEvent();
            }


        });

        // Close and go back
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> {
            // The check avoids calling the back listener after onDetach has cleared it.
            if (isAdded()) {
                backListener.onPress();
            }

        });

        // Picture picker
        pictureHolder.setOnClickListener(this::showPicturePicker);

        // Initial section choice: private events, or public ones with the switch on, show the
        // people-to-invite section; otherwise the invite-followers section appears.
        if(isPrivate){
            showPeopleToInvite();
        }else{
            if(publicSwitch.isChecked()){
                showPeopleToInvite();
            }else{
                showInviteFollowers();
            }

        }

        // After creation the switch alone decides which section is visible, even for a private
        // event.
        publicSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked){
                showPeopleToInvite();
            }else{
                showInviteFollowers();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        backListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view hierarchy exists, passing the inflated root together with the
        // activity.
        UtilsView.setupUI(view, getActivity());
    }

    /**
     * Opens on today's date and blocks earlier days through setMinDate; choosing a day writes it
     * into the start field and chains straight into the start time dialog.
     */
    public void showStartDatePicker(View view) {

        final TextView textView = startDate;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(new Date());
        long time = calendar.getTime().getTime();

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (datePicker, pickedYear, pickedMonth, pickedDay) -> {

            // DatePicker months are 0-based, hence the +1 in the field. For pickedMonth = 2 and day 5,
            // the field shows "05/03/<year>" and the time picker gets "<year>:02:05", the
            // zero-based month parseTimePicker reads.
            final String monthDesc = UtilsDate.twoDigitTime(pickedMonth);
            final String dayDesc = UtilsDate.twoDigitTime(pickedDay);
            final String dateDesc = UtilsDate.twoDigitTime(pickedDay) + "/" + UtilsDate.twoDigitTime(pickedMonth + 1) + "/" + pickedYear;

            // setText replaces any earlier text, so picking again does not pile up old times that
            // the time picker appended.
            textView.setText(dateDesc);

            showStartTimePicker(textView, pickedYear + ":" + monthDesc + ":" + dayDesc);
        }, year, month, dayOfMonth);
        // The minimum is the current moment in milliseconds, so no day before today can be chosen.
        datePickerDialog.getDatePicker().setMinDate(time);
        datePickerDialog.show();
    }

    /**
     * Same flow as the start picker, but it writes the end field and chains into the end time
     * dialog, which sets dateEnd.
     */
    public void showEndDatePicker(View view) {

        final TextView textView = endDate;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(new Date());
        long time = calendar.getTime().getTime();

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (datePicker, pickedYear, pickedMonth, pickedDay) -> {

            // Same 0-based month handling as the start picker. The year:month:day string, with
            // the zero-based month, is what parseTimePicker receives.
            final String monthDesc = UtilsDate.twoDigitTime(pickedMonth);
            final String dayDesc = UtilsDate.twoDigitTime(pickedDay);
            final String dateDesc = UtilsDate.twoDigitTime(pickedDay) + "/" + UtilsDate.twoDigitTime(pickedMonth + 1) + "/" + pickedYear;

            textView.setText(dateDesc);

            showEndTimePicker(textView, pickedYear + ":" + monthDesc + ":" + dayDesc);
        }, year, month, dayOfMonth);
        datePickerDialog.getDatePicker().setMinDate(time);
        datePickerDialog.show();
    }

    /**
     * Either camera or read/write permission is enough to go straight to the gallery-or-camera
     * choice; otherwise a two-item dialog asks first, where item 0 requests storage permission and
     * item 1 just closes.
     */
    public void showPicturePicker(View view) {


        if (Utils.checkCameraPermissions(getActivity()) || Utils.checkReadWritePermissions(getActivity())) {
            showImageSourceDialog();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.permission_access_files);
            builder.setItems(
                    new String[]{getActivity().getString(R.string.permission_accept), getActivity().getString(R.string.permission_cancel)},
                    (dialog, which) -> {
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
     * Builds the request body from the current views, guest ids, loaded event, dates and place id
     * before any image work, so the image callback only adds the cover to that same JSONObject.
     */
    public final void saveEvent() {
        JSONObject data = new EventCreateSerializer(rootView, invitedUserIds, event, dateStart, dateEnd, placeId).getData();

        // A picked image is compressed and sent as base64 cover data
        if (imageUri != null) {
            ImageCompressTask imageCompressTask = new ImageCompressTask(getActivity(), imageUri.getPath(), new IImageCompressTaskListener() {

                @Override
                public void onComplete(File compressedImageFile) {
                    try {
                        String base64 = Utils.encodeImageToBase64(getActivity(), Uri.fromFile(compressedImageFile));
                        // The cover goes into the body under the "coverData" key as a base64
                        // string of the compressed file.
                        data.put("coverData", base64);

                        // The form is locked only on this image path, just before the request is
                        // sent.
                        setFormEnabled(AddNewEventFragment.this, false);

                        if (!TextUtils.isEmpty(eventId)) {
                            updateEvent(eventId, data);
                        } else {
                            repository.save(data, new EventSaveListener(AddNewEventFragment.this));
                        }
                    } catch (JSONException e) {
                        // On a JSON error the exception is logged and no request is sent.
                        Utils.handleLog(e);
                    }
                }

                // Nothing is sent; the loader goes off so the user can save again.
                @Override
                public void onError(Throwable error) {
                    Timber.e("onError %s", error.getMessage());
                    UtilsView.disableLoader(rootView);
                }
            });
            imageCompressTask.run();
        } else {
            // Without an image the same choice applies: a non-empty eventId updates, otherwise a
            // new event is saved.
            if (!TextUtils.isEmpty(eventId)) {
                updateEvent(eventId, data);
            } else {
                repository.save(data, new EventSaveListener(AddNewEventFragment.this));
            }
        }
    }

    /**
     * Locks or unlocks every EditText under the root view plus the guest row, both switches and
     * both date fields; updateEvent's error path calls it with true to unlock the form again.
     */
    public static void setFormEnabled(AddNewEventFragment fragment, Boolean enabled) {
        UtilsView.setAllEditTextEnabled(fragment.rootView, enabled);
        fragment.peopleLayout.setEnabled(enabled);
        fragment.publicSwitch.setEnabled(enabled);
        fragment.startDate.setEnabled(enabled);
        fragment.endDate.setEnabled(enabled);
        fragment.inviteFollowersSwitch.setEnabled(enabled);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE through Dexter: a grant opens the image source dialog, a
     * permanent denial offers the settings dialog, and an ordinary denial does nothing.
     */
    public final void requestStoragePermission() {
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        showImageSourceDialogFor(AddNewEventFragment.this);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the request simply goes ahead.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Item 0 opens the gallery at once, while item 1 first asks for camera permission through a
     * listener that holds this fragment.
     */
    public final void showImageSourceDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.select_action);
        String[] options = {
                getActivity().getString(R.string.photo_gallery),
                getActivity().getString(R.string.photo_camera)};
        alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        pickFromGallery(AddNewEventFragment.this);
                        break;
                    case 1:
                        requestCameraPermission(AddNewEventFragment.this);
                        break;
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Static wrapper so code holding only a fragment reference, such as the permission listener
     * above, can open the dialog.
     */
    public static void showImageSourceDialogFor(AddNewEventFragment f) {
        f.showImageSourceDialog();
    }

    public static void pickFromGallery(AddNewEventFragment f) {
        // ACTION_PICK on the external images collection lets the user choose one picture; the
        // result returns with RESULT_FROM_GALLERY.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        f.startActivityForResult(photoPickerIntent, RESULT_FROM_GALLERY);
    }

    public static void requestCameraPermission(AddNewEventFragment f) {
        Dexter.withContext(f.getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new CameraPermissionListener(f))
                .check();
    }

    /**
     * Creates a temporary image file for the camera to write into; if the file cannot be created,
     * a generic error is shown and no camera intent is sent.
     */
    public static void captureImageFromCamera(AddNewEventFragment f) {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tmpFile = null;
        try {
            tmpFile = Utils.createImageFile(f.getActivity());
        } catch (IOException e) {
            Utils.handleLog(e);
        }
        if (tmpFile != null) {
            // The file path is kept so the result can be read back in onActivityResult
            SharedPreferences preferences = f.getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
            if (preferences != null) {
                // A camera intent with EXTRA_OUTPUT returns no image data, so the path is stored
                // in shared preferences and read back under RESULT_FROM_CAMERA; the stored value
                // outlives this fragment instance.
                preferences.edit().putString("image_path", tmpFile.getAbsolutePath()).apply();
            }
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared with that authority or getUriForFile throws.
            Uri imageUri = FileProvider.getUriForFile(f.getActivity(),
                    f.getActivity().getApplicationContext().getPackageName() + ".provider",
                    tmpFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            else
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
            f.startActivityForResult(photoIntent, RESULT_FROM_CAMERA);
        } else {
            ErrorMessage.display(f.getActivity());
        }
    }


    /**
     * Opens in 12-hour mode at the current time. On confirm it appends " HH:mm" to the date
     * already written in the field and builds dateEnd from the year:month:day string plus the
     * chosen hour and minute.
     */
    public final void showEndTimePicker(TextView textView, String date) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), (timePicker, hourOfDay, pickedMinute) -> {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, pickedMinute);

            textView.append(" " + UtilsDate.twoDigitTime(hourOfDay) + ":" + UtilsDate.twoDigitTime(pickedMinute));

            // If this dialog is dismissed instead, the field keeps only the date and dateEnd keeps
            // its earlier value.
            dateEnd = UtilsDate.parseTimePicker(date, hourOfDay, pickedMinute);

        }, hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * Mirrors the end time picker but sets dateStart; the field ends up as, for example,
     * "05/03/<year> 09:05" for 9:05.
     */
    public final void showStartTimePicker(TextView textView, String date) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), (timePicker, hourOfDay, pickedMinute) -> {
            textView.append(" " + UtilsDate.twoDigitTime(hourOfDay) + ":" + UtilsDate.twoDigitTime(pickedMinute));

            dateStart = UtilsDate.parseTimePicker(date, hourOfDay, pickedMinute);
        }, hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * Sends the serialized body for an existing event. An error unlocks the form and hides the
     * loader so the user can retry, and success logs an analytics event and leaves the screen.
     */
    public final void updateEvent(String eventId, JSONObject jsonObject) {

        Timber.d("Data : %s", jsonObject.toString());

        repository.update(eventId, jsonObject, new DataObjectListener() {
            @Override
            public void onError(String errorResponse) {
                Timber.e(errorResponse);
                setFormEnabled(AddNewEventFragment.this, true);
                UtilsView.disableLoader(rootView);
            }

            @Override
            public void onResponse(Object response) {
                Event updatedEvent = (Event) response;
                Timber.d("Event is updated");
                // The response can arrive after the fragment is detached, when getActivity and the
                // back listener are null, so the work is skipped then.
                if (isAdded()) {
                    FirebaseAppAnalytics.logEvent(getActivity(), "event_modification", new Bundle());
                    UtilsView.disableLoader(rootView);
                    backListener.onPress();
                }
            }
        });
    }

    /**
     * The people-to-invite and invite-followers containers are kept mutually exclusive; each
     * method shows one and hides the other.
     */
    public final void showPeopleToInvite() {
        rootView.findViewById(R.id.container_people_to_invite).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.container_invite_followers).setVisibility(View.GONE);
    }

    public final void showInviteFollowers() {
        rootView.findViewById(R.id.container_invite_followers).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.container_people_to_invite).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result is ignored for every request code, so the cover, the guest list and
        // its count stay as they were.
        if (resultCode == Activity.RESULT_CANCELED) return;

        switch (requestCode) {
            case RESULT_FROM_GALLERY:
                if (data != null) {
                    // When clip data is present only its first item is checked, and it is handed
                    // to the activity only if its URI starts with "content"; otherwise imageUri
                    // keeps its earlier value.
                    if (data.getClipData() != null) {
                        String uri = data.getClipData().getItemAt(0).getUri().toString();
                        if (uri.startsWith("content")) {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            imageUri = mainActivity.handleFilesFromDrive(data);
                        }
                    } else if (data.getDataString() != null) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        imageUri = mainActivity.handleFilesFromDrive(data);
                    } else {
                        imageUri = data.getData();
                    }
                    GlideApp.with(getActivity())
                            .load(imageUri)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .error(R.drawable.image_placeholder_small)
                            .into(imageHolder);

                    // Once a picture is chosen, the title and camera icon are hidden so the
                    // preview fills the holder.
                    titleHolder.setVisibility(View.GONE);
                    imageIcon.setVisibility(View.GONE);
                }
                break;
            case RESULT_FROM_CAMERA:
                SharedPreferences preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
                // Reads the path stored by captureImageFromCamera; an empty or missing value
                // reopens the source dialog so the user can choose again.
                String fileImagePath = preferences.getString("image_path", "");
                if (fileImagePath != null && !fileImagePath.isEmpty()) {
                    imageUri = Uri.fromFile(new File(fileImagePath));
                    GlideApp.with(getActivity())
                            .load(imageUri)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .error(R.drawable.image_placeholder_small)
                            .into(imageHolder);
                } else {
                    showImageSourceDialog();
                }

                // These views are hidden even when the source dialog was reopened because no path
                // was found.
                titleHolder.setVisibility(View.GONE);
                imageIcon.setVisibility(View.GONE);
                break;
            case RESULT_PEOPLE_TO_INVITE:
                if (resultCode == Activity.RESULT_OK) {
                    // A null list under "users_ids" becomes an empty list, so the label then shows
                    // a count of 0; three chosen users show the label followed by " : 3".
                    invitedUserIds = data.getExtras().getStringArrayList("users_ids");
                    if (invitedUserIds == null) invitedUserIds = new ArrayList<>();
                    peopleToInviteText.setText(getString(R.string.people_to_invite) + " : " + invitedUserIds.size());
                }
                break;

        }
    }

}
