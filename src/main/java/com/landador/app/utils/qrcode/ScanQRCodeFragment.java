/*
 * Runs a continuous QR camera scanner below a header whose back chevron hands control to the host
 * activity. onAttach keeps the host as the back handler. onCreateView reads the optional "id"
 * argument, builds the header and registers the fragment as the decode callback. onResume and
 * onPause start and stop the camera, and a missing camera permission is requested through Dexter.
 * Each decoded text reaches barcodeResult, which pauses the scanner and forwards the text to the
 * host's toMain only when the text contains "connect".
 */
package com.landador.app.utils.qrcode;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.interfaces.SendCryptedData;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import timber.log.Timber;

/**
 * Camera QR scanner. A scanned place connect link ("…/place/<id>/connect?n=…&p=…") is handed to
 * the host activity through SendCryptedData.toMain, which opens the connection popup.
 */
public class ScanQRCodeFragment extends Fragment implements BarcodeCallback {

    /**
     * Set in onAttach and never cleared, so it still points at the old host after detach; the
     * header click checks isAdded for that reason.
     */
    public OnBackpressed backpressHandler;
    public DecoratedBarcodeView barcodeView;
    /**
     * The user id the callers pass as "id" (empty in offline mode).
     */
    public String userId;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnBackpressed and SendCryptedData (MainActivity does).
        backpressHandler = (OnBackpressed) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_qrcode, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, or without an "id" key, userId stays null rather than empty.
            userId = bundle.getString("id");
        }
        Timber.d("scan for user %s", userId);

        ImageView headerLeftIcon = view.findViewById(R.id.header_left_icon);
        // getActivity() returns a FragmentActivity, so this picks the overload that ties the load
        // to the activity's lifecycle.
        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(headerLeftIcon);
        // INVISIBLE rather than GONE keeps the icon's space in the header layout.
        view.findViewById(R.id.header_right_icon).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.header_title)).setText(getString(R.string.scan_qr_title));
        view.findViewById(R.id.header_left_layout).setOnClickListener(v -> {
            if (isAdded()) {
                backpressHandler.onPress();
            }
        });

        barcodeView = view.findViewById(R.id.barcode_scanner);
        // Every decoded frame goes to barcodeResult until the scanner is paused.
        barcodeView.decodeContinuous(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utils.checkCameraPermissions(getActivity())) {
            // The check runs on every resume. While it fails, each resume goes through
            // requestCameraPermission again, so a permanent denial brings the settings dialog back
            // each time the screen returns.
            barcodeView.resume();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning therefore runs only between onResume and onPause.
        barcodeView.pause();
    }

    /**
     * Granting starts the camera. A permanent denial opens the settings dialog.
     */
    public final void requestCameraPermission() {
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The answer arrives asynchronously; starting the camera only while the
                        // fragment is resumed keeps it from running after onPause has stopped it.
                        if (isResumed()) barcodeView.resume();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight on to the system prompt without a rationale of its own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Decoded QR code. An empty value shows "Empty data"; a connect link stops the scanner and is
     * handed to the activity; any other text is ignored and scanning goes on.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        String text = result.getText();
        Timber.d("QR %s", text);
        // The scanner keeps running on this path, so the toast can repeat for each frame in which
        // the empty code is decoded.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(getActivity(), "Empty data", Toast.LENGTH_SHORT).show();
            return;
        }
        // MainActivity routes links the same way: only a link containing "connect" is a connect
        // link, and handleConnectLink needs "place/<id>/connect" in it.
        if (!text.contains("connect")) {
            // A plain substring test decides: "place/42/connect?n=a&p=b" passes, and so does any
            // text containing "reconnect", while "place/42" returns here with scanning still
            // running.
            return;
        }
        // Pausing first stops continuous decoding from delivering the same link again while the
        // host opens the popup.
        barcodeView.pause();
        ((SendCryptedData) getActivity()).toMain(text);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
