/*
 * Runs one Wi-Fi scan at a time and hands its results to a callback. scan() stores the callback,
 * switches state to SCANNING, registers a receiver for the scan-results broadcast and asks
 * WifiManager to scan. The receiver then unregisters itself, returns state to IDLE and reports
 * success or failure. The state field blocks overlapping scans, and the same stored context both
 * registers and unregisters the receiver.
 */
package com.landador.app.utils.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.List;

import timber.log.Timber;

public class ScanService {

    public enum ScanState {
        IDLE,
        SCANNING
    }

    public Context context;
    public WifiManager wifiManager;
    public ScanState state = ScanState.IDLE;
    public AsyncResult callback;
    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context c, Intent intent) {
            // The state check ties unregistering to an active scan; once state is IDLE again, a
            // new scan() call is accepted.
            if (state == ScanState.SCANNING) {
                context.unregisterReceiver(scanReceiver);
                state = ScanState.IDLE;
            }

            // EXTRA_RESULTS_UPDATED is false when the scan gave no fresh results, so older cached
            // results are reported as a failure rather than a success.
            boolean hasResultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (!hasResultsUpdated) {
                callback.Failure("No extra result after triggering a network scan");
            } else {
                List<ScanResult> results = wifiManager.getScanResults();
                callback.Success(results);
            }
        }
    };

    public ScanService(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void scan(AsyncResult callback) {
        // A call made while scanning fails at once and leaves the running scan's callback in
        // place.
        if (state != ScanState.IDLE) {
            Timber.e("[ScanService] Unable to start a network scan, already in scanning state");
            callback.Failure("Unable to start a network scan");
            return;
        }

        this.callback = callback;
        this.state = ScanState.SCANNING;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.context.registerReceiver(scanReceiver, filter);

        // On failure the receiver is unregistered and state goes back to IDLE, so a later results
        // broadcast does not reach this callback and the next scan is accepted.
        boolean success = wifiManager.startScan();
        if (!success) {
            Timber.e("[ScanService] Unable to start a network scan");
            context.unregisterReceiver(scanReceiver);
            state = ScanState.IDLE;
            callback.Failure("Unable to start a network scan");
        }
    }
}
