/*
 * Reads ssid and password from the arguments and a token from encrypted preferences, checks for
 * Bluetooth and BLE support, and then either starts a DesktopConnect session at once or turns the
 * adapter on first. stateReceiver is registered in onCreate and unregistered in onDestroy. When
 * the adapter is turned on here, stateReceiver starts the session on STATE_ON and dismisses the
 * dialog on STATE_OFF. startConnection pairs a fresh DesktopConnect with a ResponseWifiConfig that
 * is handed this fragment.
 */
package com.landador.app.fragments.places;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import landador.core.desktop_connect.DesktopConnect;
import landador.core.utils.AppContextKt;

import com.landador.app.R;
import com.landador.app.utils.DataSec;

import timber.log.Timber;

import unnamed.ResponseWifiConfig;

public class BleHelperFragment extends DialogFragment {

    /**
     * Set in onCreate: ssid and password stay null without arguments, and token is an empty string
     * when nothing is stored under "token".
     */
    public String ssid, password, token;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            ssid = bundle.getString("ssid");
            password = bundle.getString("password");
        }

        SharedPreferences sp = DataSec.getEncryptedSharedPreferences(getActivity());

        token = sp.getString("token", "");

        final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final boolean bluetoothEnabled;

        // Runs before any startConnection call below, so the application context is set before a
        // DesktopConnect is built.
        AppContextKt.setApplicationContext(getActivity());

        if (bluetoothAdapter == null) {
            bluetoothEnabled = false;
            Timber.d("Bluetooth is not supported");
        } else if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothEnabled = false;
            Timber.d("Bluetooth LE is not supported");
        } else {
            bluetoothEnabled = true;
        }

        // dismiss() does not end onCreate; the receiver registration and the adapter steps below
        // still run.
        if(!bluetoothEnabled){
            dismiss();
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before the null-adapter return, so onDestroy always has a registration to
        // undo.
        getActivity().registerReceiver(stateReceiver, filter);

        if (bluetoothAdapter == null) {
            return;
        }

        // enable() only requests the change; in that case the session is started later by
        // stateReceiver once the adapter reports STATE_ON, not here.
        if(!bluetoothAdapter.isEnabled()){
            Timber.i("Bluetooth is currently disabled...enabling");
            bluetoothAdapter.enable();
        }else {
            Timber.i("Bluetooth enabled...starting services");
            startConnection(this);
        }

    }

    /**
     * Each call creates a new DesktopConnect and ResponseWifiConfig, so every STATE_ON broadcast
     * starts another session.
     */
    public static void startConnection(BleHelperFragment fragment) {
        DesktopConnect desktopConnect = new DesktopConnect();
        ResponseWifiConfig responseWifiConfig = new ResponseWifiConfig(fragment,desktopConnect);
        desktopConnect.start(responseWifiConfig);
    }

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as STATE_OFF and dismisses the dialog;
            // transitional states such as turning on or turning off fall to default and are
            // ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            Timber.d("state %s", state);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                  dismiss();
                    break;
                case BluetoothAdapter.STATE_ON:
                    startConnection(BleHelperFragment.this);
                    break;
                default:
                    break;
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ble_container, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getActivity() != null)
            getActivity().unregisterReceiver(stateReceiver);
    }

}
