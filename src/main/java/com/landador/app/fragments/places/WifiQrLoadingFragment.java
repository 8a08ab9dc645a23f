/*
 * Shows a looping connecting animation while the device joins a Wi-Fi network given in the
 * arguments, then moves on to the place's detail screen. In onViewCreated the credentials come
 * either from an encrypted payload decrypted with QRConnect or from plain ssid and password
 * arguments, and WifiHelper starts the connection. While the dialog is showing, a Timer started in
 * onResume polls Utils.isSameSSID every two seconds and calls openPlaceDetail once it returns
 * true; onStop cancels the timer. Each time the window regains focus a Wi-Fi scan starts, and its
 * results are ignored.
 */
package com.landador.app.fragments.places;

import android.animation.ValueAnimator;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import landador.core.qr_connect.QRConnect;
import landador.core.qr_connect.models.CypherConfiguration;
import landador.core.qr_connect.models.HotspotCredentials;

import com.airbnb.lottie.LottieAnimationView;
import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.enums.PlaceMode;
import com.landador.app.generated.Secrets;
import com.landador.app.utils.Utils;
import com.landador.app.utils.connectivity.AsyncResult;
import com.landador.app.utils.connectivity.ScanService;
import com.landador.app.utils.wifi.WifiHelper;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class WifiQrLoadingFragment extends DialogFragment {

    public View rootView;
    public Timer timer;

    /**
     * Filled from the arguments in onCreateView, which runs before onViewCreated reads them; all
     * stay null when there are no arguments.
     */
    public String placeId, payload, ssid, password;

    public WifiHelper wifiHelper;

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }


    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.qr_loading, container, false);

        LottieAnimationView lottieAnimation = rootView.findViewById(
                R.id.watch_animation
        );
        lottieAnimation.setVisibility(View.VISIBLE);
        lottieAnimation.setAnimation(R.raw.wificonnecting);
        lottieAnimation.enableMergePathsForKitKatAndAbove(true);
        // Loops without end; only closing the dialog takes it away.
        lottieAnimation.setRepeatCount(ValueAnimator.INFINITE);
        lottieAnimation.playAnimation();
        rootView
                .findViewById(R.id.mssg_connexion)
                .setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            placeId = bundle.getString("id_place");
            payload = bundle.getString("payload");
            ssid = bundle.getString("ssid");
            password = bundle.getString("password");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireNonNull fails if the fragment is not shown as a dialog, and when the dialog is
        // not showing no polling starts.
        if (Objects.requireNonNull(getDialog()).isShowing()) {
            // A pause and resume without a stop still holds the earlier timer, cancelled here.
            if (timer != null) timer.cancel();
            timer = new Timer();
            // The first check runs at once and then every 2000 ms, on the Timer's own thread
            // rather than the main thread.
            timer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The task can still run after the fragment detaches, when
                            // getActivity() is null, so the check is skipped then.
                            if (getActivity() != null) {
                                if (Utils.isSameSSID(getActivity())) {
                                    // Polling goes on after this call until onStop cancels the
                                    // timer.
                                    openPlaceDetail(
                                            WifiQrLoadingFragment.this,
                                            getActivity()
                                    );
                                }
                            }
                        }
                    },
                    0,
                    2000
            );
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancel and purge drop pending runs, and setting the field to null lets onResume see that
        // no timer exists.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wifiHelper = new WifiHelper(getActivity());

        // Connect with the credentials decrypted from the payload, else with the given ssid/password pair
        if (payload != null && !payload.isEmpty()) {
            QRConnect qrConnect = new QRConnect();
            // The salt is stored as hex and converted to bytes; with the passphrase and the two
            // numeric settings it must match what produced the payload, or the credentials cannot
            // be recovered.
            byte[] salt = Utils.hexStringToByteArray(Secrets.hotspotPayloadKeySalt());
            CypherConfiguration cypherConfiguration = new CypherConfiguration(
                    Secrets.hotspotPayloadKeyPassphrase(),
                    salt, 32, 500
            );

            try {
                HotspotCredentials credentials = qrConnect.getHotspotCredentials(
                        payload,
                        cypherConfiguration
                );
                wifiHelper.connectToWifi(
                        credentials.getSsid(),
                        credentials.getPassphrase()
                );
            } catch (Exception e) {
                Utils.handleLog(e);
            }
        } else {
            wifiHelper.connectToWifi(ssid, password);
        }

        // Each time the window regains focus a new scan starts, and both of its callbacks are
        // empty.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnWindowFocusChangeListener(
                hasFocus -> {
                    if (hasFocus) {
                        ScanService scanServiceConnection = new ScanService(getActivity());
                        scanServiceConnection.scan(
                                new AsyncResult() {
                                    public void Success(List<ScanResult> results) { }
                                    public void Failure(String error) { }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Static, and takes the fragment and activity explicitly, because it is called from the timer
     * task.
     */
    public static void openPlaceDetail(
            WifiQrLoadingFragment fragment,
            FragmentActivity activity
    ) {
        fragment.dismissAllowingStateLoss();

        // When the connection used a plain ssid and password, the dialog just closes; only a
        // payload connection goes on to the detail screen, which opens as a followed place with
        // the placeId argument.
        if (fragment.payload == null || fragment.payload.isEmpty()) return;

        Fragment newFragment = new PlaceDetailFragment();
        Bundle args = new Bundle();

        args.putString("id_place", fragment.placeId);
        args.putSerializable("placeType", PlaceMode.FOLLOWED);
        newFragment.setArguments(args);

        ((Application) (activity.getApplication())).setRightFragment(activity, newFragment, R.id.fragment_container);
    }
}
