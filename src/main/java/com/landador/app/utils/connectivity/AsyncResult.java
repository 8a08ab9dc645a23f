package com.landador.app.utils.connectivity;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Callback for ScanService.scan. Success gets the scan results and Failure gets an error message.
 */
public interface AsyncResult {
    void Success(List<ScanResult> results);
    void Failure(String error);
}
