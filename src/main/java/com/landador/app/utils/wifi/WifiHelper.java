/*
 * Connects to and disconnects from a WPA2 Wi-Fi network by SSID, choosing the mechanism by API
 * level. Below Q it adds or reuses a WifiConfiguration and enables it. On Q it adds a network
 * suggestion and then shows a dialog. Above Q it shows a choice dialog on the first connect and
 * adds a suggestion afterwards. The chosen SSID and a first-connect flag are kept in private
 * shared preferences. On Q and above the context must be a FragmentActivity, since it is cast for
 * the SSID check and used for dialogs.
 */
package com.landador.app.utils.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.landador.app.R;
import com.landador.app.utils.Utils;
import com.landador.app.utils.connectivity.AsyncResult;
import com.landador.app.utils.connectivity.ScanService;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import unnamed.StringHelpers;

public class WifiHelper {

  public WifiManager wifiManager;
  public ScanService scanService;
  public Context context;
  public SharedPreferences preferences;
  /**
   * Read once at construction. connectToWifi writes the flipped value only to preferences, so this
   * field changes only for a WifiHelper created afterwards.
   */
  public boolean firstConnect;

  public WifiHelper(Context context) {
    this.context = context;
    scanService = new ScanService(context);
    wifiManager = (WifiManager) context.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);

    preferences = context.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
    firstConnect = preferences.getBoolean("firstConnect", true);
  }

  /**
   * Maps each WifiManager suggestion status code to a debug log line with the code appended. An
   * unknown code falls to default and is logged without its number.
   */
  public final void logSuggestionStatus(int status) {
    switch (status) {
      case WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS:
        Timber.d(StringHelpers.appendNumber("STATUS_NETWORK_SUGGESTIONS_SUCCESS ", status));
        break;
      case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE:
        Timber.d(StringHelpers.appendNumber(" STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE ", status));
        break;
      case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP:
        Timber.d(StringHelpers.appendNumber(" STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP ", status));
        break;
      case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID:
        Timber.d(StringHelpers.appendNumber(" STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID ", status));
        break;
      case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED:
        Timber.d(StringHelpers.appendNumber("STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED ", status));
        break;
      case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL:
        Timber.d(StringHelpers.appendNumber("STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL ", status));
        break;
      default:
        Timber.d(" default Notification ");
    }
  }

  public void connectToWifi(String ssid, String networkPass) {
    // Saved before any branch, so the SSID is stored even when nothing else happens, for example
    // on Q or later when already on that SSID.
    preferences.edit().putString("ssid", ssid).apply();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

      Timber.d("connection wifi >= Q");

      // Exactly Q and not already on the requested SSID. If the SSID already matches, on any
      // Q-or-later version, the method returns after saving the SSID.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
          !Utils.isSameSSID((FragmentActivity) context)) {

        connectWithSuggestion(ssid, networkPass);

        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one. The dialog appears 2500 ms after the suggestion is added.
        new Handler().postDelayed(() -> {
          Timber.d("request Wifi Network v 10");
          new AlertDialog.Builder(context)
              .setTitle(context.getString(R.string.title_connection_landaDor))
              .setMessage(context.getString(R.string.push_notification_wifi_authorize))
              .setCancelable(false)
              .setNeutralButton(R.string.ok, (dg, w) -> {})
              .show();
        }, 2500);
      } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !Utils.
          isSameSSID((FragmentActivity) context)) {

        Timber.d("request Wifi Network v 11");
        new Handler().postDelayed(() -> {
          // The first connect above Q asks the user through showConnectChoice and stores false.
          // Later calls add the suggestion directly.
          if (firstConnect) {
            showConnectChoice(ssid, networkPass);
            preferences.edit().putBoolean("firstConnect", !firstConnect).apply();
          } else {
            connectWithSuggestion(ssid, networkPass);
          }
        }, 2500);
      }
    } else {
      Timber.d("connection wifi < Q");

      WifiConfiguration conf = new WifiConfiguration();
      conf.SSID = StringHelpers.surround("\"", ssid, "\"");

      conf.preSharedKey = StringHelpers.surround("\"", networkPass, "\"");

      // addNetwork returns -1 when it cannot add the configuration. The loop below then looks for
      // an existing entry with the same quoted SSID.
      int idNetWork = wifiManager.addNetwork(conf);

      // The network may already be configured: reuse its id in that case
      if (idNetWork == -1) {
        String ssidToCompare = conf.SSID;
        List<WifiConfiguration> listNetworks = wifiManager.getConfiguredNetworks();

        if (listNetworks != null) {

          for (WifiConfiguration config : listNetworks) {
            // Only the first configured network whose SSID equals exactly is reused.
            if (config.SSID.equals(ssidToCompare)) {
              idNetWork = config.networkId;
              break;
            }
          }
        }
      }

      // Passing true to enableNetwork also disables the other configured networks. reconnect then
      // makes the device associate with the chosen one.
      wifiManager.disconnect();
      wifiManager.enableNetwork(idNetWork, true);
      wifiManager.reconnect();
    }
  }

  public void disconnectFromWifi(String ssid) {
    // Cleared before either branch, so the stored SSID is empty even if no matching configuration
    // is found.
    preferences.edit().putString("ssid", "").apply();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // disconnect from wifi
      wifiManager.disconnect();

      List<WifiConfiguration> configuredWifis = wifiManager.getConfiguredNetworks();
      if (configuredWifis != null) {
        for (WifiConfiguration conf : configuredWifis) {
          // The comparison ignores case and uses the quoted form; only the first match is removed.
          if (conf.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
            wifiManager.removeNetwork(conf.networkId);
            Timber.d("SSID config is removed");
            break;
          }
        }
      }

    } else {
      // Suggestions are matched by SSID and security type, not by passphrase, so this WPA2
      // suggestion removes the one connectWithSuggestion added whatever its passphrase.
      final WifiNetworkSuggestion suggestion =
          new WifiNetworkSuggestion.Builder().setSsid(ssid).setWpa2Passphrase("passphrase").build();
      final List<WifiNetworkSuggestion> list = new ArrayList<>();
      list.add(suggestion);

      logSuggestionStatus(wifiManager.removeNetworkSuggestions(list));

      // The positive button opens Wi-Fi settings through Utils; the negative button only closes
      // the dialog.
      new AlertDialog.Builder(context)
          .setTitle(context.getString(R.string.place_disconnect_from_wifi))
          .setMessage(context.getString(R.string.place_disconnect_from_wifi_message))
          .setCancelable(false)
          .setPositiveButton(R.string.place_disconnect_settings, (dialogInterface, i) -> {
            Utils.openWifiSettings(context);
            dialogInterface.dismiss();
          })
          .setNegativeButton(R.string.place_disconnect_cancel, (dialog, which) -> { })
          .show();
    }
  }

  /**
   * Does nothing below Q. Both connection paths on Q and later come here, either directly or
   * through showConnectChoice.
   */
  public final void connectWithSuggestion(String ssid, String passphrase) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

      final WifiNetworkSuggestion suggestion =
          new WifiNetworkSuggestion.Builder()
              .setSsid(ssid)
              .setWpa2Passphrase(passphrase)
              .setPriority(999999999)
              .build();

      final List<WifiNetworkSuggestion> list = new ArrayList<>();
      list.add(suggestion);

      // The returned code is only logged. A duplicate or rejected suggestion does not stop the
      // scan below.
      final int status =
          wifiManager.addNetworkSuggestions(list);

      logSuggestionStatus(status);
      Timber.d("connect status %s", status);

      // The scan result is only logged as a count of found networks, and failures are logged as
      // errors; no connection depends on it.
      scanService.scan(new AsyncResult() {
        @Override
        public void Success(List<ScanResult> results) {
          Timber.d("results de scan %s", results.size());
        }

        @Override
        public void Failure(String error) {
          Timber.e(error);
        }
      });
    }
  }

  public final void showConnectChoice(String ssid, String password) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(context.getString(R.string.permission_access_wifi));
    String[] options = {context.getString(R.string.permission_accept),
                        context.getString(R.string.permission_cancel)};
    // The index follows the options array: 0, the accept label, adds the suggestion, and 1, the
    // cancel label, only closes the dialog.
    builder.setItems(options, (dialogInterface, i) -> {
      switch (i) {
        case 0:
          connectWithSuggestion(ssid, password);
          dialogInterface.dismiss();
          break;
        case 1:
          dialogInterface.dismiss();
          break;
      }
    });
    builder.show();
  }
}
