/*
 * Static helpers used across the app's screens. They build API URLs and request bodies, read
 * device state (permissions, network, Wi-Fi, screen density, SIM country), look up categories and
 * countries, and format text, phone numbers and images. Several methods read the same private
 * shared-preferences file for the saved user id, SSID and country code. Country data flows from
 * the bundled countries.json asset through readCountriesJson and loadCountries into
 * getCountryFromID and getPhoneCode; loadCountries casts its activity to MainActivity, so every
 * caller on that path must pass one. Where a method catches an error, it reports it through
 * handleLog to Timber and Crashlytics and returns null, an empty result or a fallback instead of
 * rethrowing.
 */
package com.landador.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.landador.app.Constants;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Category;
import com.landador.app.beans.Country;
import com.landador.app.beans.ListState;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Stateless: every member is static, and methods keep nothing between calls beyond what they read
 * from preferences, Realm or system services.
 */
public class Utils {

    public static final int GALLERY = 1;
    public static final int CAMERA = 2;

    /**
     * Maps the current Wi-Fi RSSI onto five levels (0 to 4) and divides by 4, giving a string from
     * "0.0" to "1.0". Level 3, for example, returns "0.75".
     */
    public static String getSignalStrength(FragmentActivity activity) {
        int numberOfLevels = 5;
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        Timber.d("SignalStrength level : %s", level);
        float signalStrength = level / 4.0f;
        return Float.toString(signalStrength);
    }

    /**
     * Joins Constants.URL_BASE, "v2/" and url with no separator checks, so url is expected without
     * a leading slash: "items" gives URL_BASE + "v2/items".
     */
    public static String apiURL(String url) {
        return new StringBuilder().append(Constants.URL_BASE).append("v2/").append(url).toString();
    }

    /**
     * Joins the parts the same way as apiURL, but under "v3/".
     */
    public static String apiURLV3(String url) {
        return new StringBuilder().append(Constants.URL_BASE).append("v3/").append(url).toString();
    }

    /**
     * Reads the whole countries.json asset into a UTF-8 string, sizing the buffer from available()
     * and reading once. On an IOException it closes the stream if it was opened, logs through
     * handleLog and returns null, so callers must expect a null result.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static String readCountriesJson(MainActivity activity) throws IOException {
        InputStream input = null;
        try {
            input = activity.getAssets().open("countries.json");
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            // This close covers the success path; the catch closes the stream when a failure
            // happens after open.
            input.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (input != null)
                input.close();
            Utils.handleLog(e);
        }
        return null;
    }

    /**
     * True only when the camera permission is already granted; nothing is requested here.
     */
    public static boolean checkCameraPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both coarse and fine location must be granted; either one alone returns false.
     */
    public static boolean checkLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkReadContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both storage permissions must be granted; either one alone returns false.
     */
    public static boolean checkReadWritePermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a comma-separated list of the keys of every Category stored with isChecked true.
     * List.toString gives "[a, b]", and removing spaces, quotes and brackets turns that into
     * "a,b". No checked categories give "". Spaces inside a key are removed as well.
     */
    public static String cleanTypeOfCategories() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Category> categories = realm.where(Category.class)
                .equalTo("isChecked", true)
                .findAll();
        List<String> stringCategories = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            stringCategories.add(categories.get(i).getKey());
        }
        return stringCategories.toString().replaceAll(" ", "").replace("\"", "").replace("[", "").replace("]", "").trim();
    }

    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures directory. The name
     * starts with "Image_", the current millis and "_", and createTempFile adds random characters
     * before the suffix. If getExternalFilesDir returns null, createTempFile falls back to the
     * default temporary directory.
     */
    public static File createImageFile(FragmentActivity activity) throws IOException {
        // Create an image file name
        String imageFileName = "Image_" + System.currentTimeMillis() + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Throwable thrown) {
            // Rethrows the IOException as it is; the throws clause lets callers catch it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Loads the image at fileUri, compresses it to JPEG at the quality MainActivity reports, and
     * returns it as a data URI starting with "data:image/jpeg;base64,". context must be a
     * MainActivity because of the cast. Returns null if the image can't be read.
     */
    public static String encodeImageToBase64(Context context, Uri fileUri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fileUri);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            MainActivity activity = (MainActivity) context;
            int imageQuality = (int) activity.getImageCompressQuality();
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT breaks its output into lines with newlines, so they are removed to
            // keep the data URI on one line.
            return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT).replace(" ", "").replace("\n", "");
        } catch (IOException e) {
            Utils.handleLog(e);
        }
        return null;
    }

    /**
     * Percent-encodes inputString as UTF-8 form data, so a space becomes "+" and "&" becomes
     * "%26". If encoding fails, the input is returned unchanged.
     */
    public static String encodeURL(String inputString) {
        String encodedString = inputString;
        try {
            encodedString = URLEncoder.encode(inputString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Utils.handleLog(e);
        }
        return encodedString;
    }

    /**
     * Makes up to two upper-case initials: the first character of the text and the first character
     * after its last space. "ana lopez" gives "AL" and "ana" gives "A". "ana " also gives "A",
     * because the text after the last space is empty. Null, empty and one-character input are
     * returned as given, without upper-casing.
     */
    public static String firstCharOfWords(String words) {
        String acronym;
        if (!TextUtils.isEmpty(words) && words.length() > 1) {
            String secondName = words.substring(words.lastIndexOf(" ") + 1);
            if (!secondName.isEmpty() && words.contains(" ")) {
                acronym = words.substring(0, 1).toUpperCase().concat(secondName.substring(0, 1).toUpperCase());
            } else {
                acronym = words.substring(0, 1).toUpperCase();
            }
        } else {
            acronym = words;
        }
        return acronym;
    }

    /**
     * Picks the stored Category whose key or name equals the first entry of types, ignoring case.
     * An empty first entry, or a null or empty list, falls back to the last stored category. If
     * nothing matches, or no categories are stored, it returns a new placeholder Category(0, "",
     * "000000"), so the result is never null.
     */
    public static Category getCategoryFromType(RealmList<String> types) {
        Category cat = null;
        if (types != null && !types.isEmpty()) {
            // Only the first entry is matched; the rest of the list is ignored.
            String typeVal = types.get(0);
            Realm realm = Realm.getDefaultInstance();
            RealmResults<Category> categories = realm.where(Category.class).findAll();
            if (typeVal != null && !typeVal.isEmpty()) {
                for (int i = 0; i < categories.size(); i++) {
                    String key = categories.get(i).getKey();
                    String name = categories.get(i).getName();
                    // Each stored category needs a non-null key and name for this comparison.
                    if (key.equalsIgnoreCase(typeVal) || name.equalsIgnoreCase(typeVal)) {
                        cat = categories.get(i);
                        break;
                    }
                }
            } else {
                if (categories != null && !categories.isEmpty()) {
                    cat = categories.last();
                }
            }
            // A type that matches no key or name ends here with the placeholder, not the last
            // category.
            if (cat == null) {
                cat = new Category(0, "", "000000");
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<Category> categories = realm.where(Category.class).findAll();
            if (categories != null && !categories.isEmpty()) {
                cat = categories.last();
            }
        }

        if (cat == null) {
            cat = new Category(0, "", "000000");
        }
        return cat;
    }

    /**
     * Linear search for the country whose two-letter name code equals countryID, ignoring case.
     * Null entries are skipped, and null is returned when none matches. countryID must not be null
     * unless the list is empty.
     */
    public static Country getCountryFromID(String countryID, List<Country> countries) {
        for (int i = 0; i < countries.size(); i++) {
            Country thisCountry = countries.get(i);
            if (thisCountry != null && countryID.equalsIgnoreCase(thisCountry.getNameCode())) {
                return thisCountry;
            }
        }
        return null;
    }

    /**
     * Returns the SSID of the connected Wi-Fi network with its surrounding quotes removed. When
     * Wi-Fi is not connected or reports no SSID, it returns a fresh random UUID instead. Two calls
     * without Wi-Fi therefore give different values that never match each other.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                        ssid = connectionInfo.getSSID().replaceAll("\"", "");
                    }
                }
            }
        }
        if (ssid.isEmpty()) {
            return UUID.randomUUID().toString();
        }
        return ssid;
    }

    /**
     * Maps densityDpi to a size label: ldpi gives "xsmall", mdpi "small", xhdpi "large" and xxhdpi
     * "xlarge". Any other value gives "medium", including hdpi, xxxhdpi and in-between values such
     * as 420. A 320 dpi screen, for example, gives "large".
     */
    public static String getDeviceDensity(Context context) {
        String screenType;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                screenType = "xsmall";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                screenType = "small";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                screenType = "large";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                screenType = "xlarge";
                break;

            default:
                screenType = "medium";
                break;
        }
        return screenType;
    }

    /**
     * Compares the text from the last "." onward with .jpg, .jpeg and .png, ignoring case.
     * "photo.JPG" matches, while "photo.jpg.gif" doesn't. img must contain a "."; without one,
     * lastIndexOf returns -1 and substring throws.
     */
    public static boolean hasImageExtension(String img) {
        String extensionStr = img.substring(img.lastIndexOf("."));
        return extensionStr.equalsIgnoreCase(".jpg")
                || extensionStr.equalsIgnoreCase(".jpeg")
                || extensionStr.equalsIgnoreCase(".png");
    }

    /**
     * Maps category ids 0 to 29 onto one icon each; any other id, including a negative one, gets
     * the ellipsis icon.
     */
    public static Drawable getImageOfCategory(Context context, int id) {
        Drawable drawable;
        switch (id) {
            case 0:
                drawable = context.getResources().getDrawable(R.drawable.airplane);
                break;

            case 1:
                drawable = context.getResources().getDrawable(R.drawable.balloon);
                break;

            case 2:
                drawable = context.getResources().getDrawable(R.drawable.fish_bowl);
                break;

            case 3:
                drawable = context.getResources().getDrawable(R.drawable.palette);
                break;

            case 4:
                drawable = context.getResources().getDrawable(R.drawable.rolling_pin);
                break;

            case 5:
                drawable = context.getResources().getDrawable(R.drawable.glass_cocktail);
                break;

            case 6:
                drawable = context.getResources().getDrawable(R.drawable.mirror);
                break;

            case 7:
                drawable = context.getResources().getDrawable(R.drawable.bowling_ball);
                break;

            case 8:
                drawable = context.getResources().getDrawable(R.drawable.teacup);
                break;

            case 9:
                drawable = context.getResources().getDrawable(R.drawable.car);
                break;

            case 10:
                drawable = context.getResources().getDrawable(R.drawable.hanger);
                break;

            case 11:
                drawable = context.getResources().getDrawable(R.drawable.flower);
                break;

            case 12:
                drawable = context.getResources().getDrawable(R.drawable.couch);
                break;

            case 13:
                drawable = context.getResources().getDrawable(R.drawable.dumbbell);
                break;

            case 14:
                drawable = context.getResources().getDrawable(R.drawable.bandages);
                break;

            case 15:
                drawable = context.getResources().getDrawable(R.drawable.washing_machine);
                break;

            case 16:
                drawable = context.getResources().getDrawable(R.drawable.gamepad);
                break;

            case 17:
                drawable = context.getResources().getDrawable(R.drawable.library);
                break;

            case 18:
                drawable = context.getResources().getDrawable(R.drawable.bed);
                break;

            case 19:
                drawable = context.getResources().getDrawable(R.drawable.reel);
                break;

            case 20:
                drawable = context.getResources().getDrawable(R.drawable.museum);
                break;

            case 21:
                drawable = context.getResources().getDrawable(R.drawable.turntable);
                break;

            case 22:
                drawable = context.getResources().getDrawable(R.drawable.leaf);
                break;

            case 23:
                drawable = context.getResources().getDrawable(R.drawable.pet_store);
                break;

            case 24:
                drawable = context.getResources().getDrawable(R.drawable.home_smart);
                break;

            case 25:
                drawable = context.getResources().getDrawable(R.drawable.fork_knife);
                break;

            case 26:
                drawable = context.getResources().getDrawable(R.drawable.bag_full);
                break;

            case 27:
                drawable = context.getResources().getDrawable(R.drawable.spa);
                break;

            case 28:
                drawable = context.getResources().getDrawable(R.drawable.train);
                break;

            case 29:
                drawable = context.getResources().getDrawable(R.drawable.zoo);
                break;

            default:
                drawable = context.getResources().getDrawable(R.drawable.ellipsis);
                break;
        }
        return drawable;
    }

    /**
     * Returns the saved "countryCode" preference when it is non-empty. Otherwise it looks up the
     * SIM's upper-cased country ISO code in the parsed countries list and returns that country's
     * phone code, or "" when none is found. context must be a MainActivity, since loadCountries
     * casts it, and the fallback parses the whole countries asset on every call.
     */
    public static String getPhoneCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        String phoneCode = preferences.getString("countryCode", "");

        if (TextUtils.isEmpty(phoneCode)) {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso().toUpperCase();

            Country country = getCountryFromID(simCountry, Utils.loadCountries((FragmentActivity) context));
            if (country != null) {
                phoneCode = country.getPhoneCode();
            }
        }
        return phoneCode;
    }

    /**
     * Looks up a string resource by name after turning dots into underscores, so "error.network"
     * reads R.string.error_network. With null params the plain string is returned; one or two
     * params fill its format arguments. Any other count, including an empty array, returns null.
     * An unknown name gives resource id 0, which getString rejects with an exception.
     */
    public static String getStringFromResourcesByName(String key, Context context, String[] params) {
        String packageName = context.getPackageName();
        key = key.replaceAll("\\.", "_");
        int stringResourceID = context.getResources().getIdentifier(key, "string", packageName);
        String value = null;
        if (params == null) {
            value = context.getString(stringResourceID);
        } else if (params.length == 1) {
            value = context.getString(stringResourceID, params[0]);
        } else if (params.length == 2) {
            value = context.getString(stringResourceID, params[0], params[1]);
        }
        return value;
    }

    /**
     * Returns the first visible fragment in the order the support FragmentManager lists them, or
     * null when none is visible.
     */
    public static Fragment getVisibleFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

    /**
     * Logs the JSON error first, then shows the shared error message to the user.
     */
    public static void handleError(Context context, JSONException e) {
        handleLog(e);
        ErrorMessage.display(context);
    }

    /**
     * Central error sink: writes the exception to Timber at error level and records it as a
     * non-fatal in Crashlytics.
     */
    public static void handleLog(Exception e) {
        Timber.e(e);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Logs a request body that could not be built: the parameters sent instead, the body that
     * was being built, and the error (also reported to Crashlytics).
     */
    public static void handleErrorLog(JSONObject params, JSONObject data, IOException e) {
        Timber.e("Request sent with %s instead of %s", params, data);
        handleLog(e);
    }

    /**
     * Puts entityData into data under the name of each field of requestClass, the request class
     * whose field names are the body keys the data goes under (ProfileRequestData: "avatarData").
     * Returns data.
     */
    public static JSONObject processEntityData(JSONObject data, String entityData, Class<?> requestClass) {
        for (Field field : requestClass.getDeclaredFields()) {
            // Static fields, such as constants, and synthetic fields are not body keys, so they
            // are skipped. Every other declared field receives the same entityData string,
            // whatever its type or visibility. getDeclaredFields excludes inherited fields, so
            // keys declared only in a superclass are not filled.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
            try {
                data.put(field.getName(), entityData);
            } catch (JSONException e) {
                // A failed put is logged and the loop moves on to the next field, so data may end
                // up with only some of the keys.
                handleLog(e);
            }
        }
        return data;
    }

    /**
     * Converts a hex string to bytes, two digits per byte, high digit first. "1f" gives one byte
     * of 1 << 4 plus 15 = 31. s must have an even length; with an odd one, charAt(i + 1) throws on
     * the last pair. Character.digit returns -1 for a non-hex character, and that value is folded
     * into the byte without an error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return b;
    }

    /**
     * From Android M it takes the active network and counts it as available only if it has Wi-Fi,
     * cellular, Ethernet or Bluetooth transport. A network with only other transports, or with no
     * capabilities, gives false. Before M it uses NetworkInfo.isConnected on the active network.
     * The initial true is overwritten on every path.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            } else {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                if (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            }
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                isConnected = false;
            } else {
                isConnected = activeNetwork.isConnected();
            }
        }
        return isConnected;
    }

    /**
     * True when ownerId equals the saved user id, ignoring case. With no saved id, only an empty
     * ownerId matches. ownerId must not be null.
     */
    public static boolean isOwner(String ownerId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        String userID = preferences.getString("id", "");
        return ownerId.equalsIgnoreCase(userID);
    }

    /**
     * Compares the SSID saved in preferences with the current one, ignoring case. Without Wi-Fi,
     * getCurrentSsid returns a random UUID, so the result is in effect false. getCurrentSsid runs
     * twice: once for the log and once for the comparison.
     */
    public static boolean isSameSSID(FragmentActivity fragmentActivity) {
        SharedPreferences preferences = fragmentActivity.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        Timber.d("Saved SSID " + preferences.getString("ssid", ""));
        Timber.d("Current SSID " + getCurrentSsid(fragmentActivity));
        return Objects.requireNonNull(preferences.getString("ssid", "")).equalsIgnoreCase(Utils.getCurrentSsid(fragmentActivity));
    }

    /**
     * Parses the countries.json asset into Country objects. Each gets the common name, the
     * two-letter code from "cca2", the dialling code and the "flag" string. fragmentActivity must
     * be a MainActivity because of the cast. A read or parse error is logged and stops the loop,
     * so the returned list holds only the countries parsed before it, possibly none.
     */
    public static List<Country> loadCountries(FragmentActivity fragmentActivity) {
        List<Country> countries = new ArrayList<>();
        try {
            MainActivity activity = (MainActivity) fragmentActivity;
            String json = Utils.readCountriesJson(activity);
            JSONArray countriesArray = new JSONArray(json);
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject countryObject = countriesArray.getJSONObject(i);
                Country country = new Country();
                JSONObject nameObj = countryObject.getJSONObject("name");
                // getJSONObject throws JSONException for a missing key rather than returning null.
                // A country lacking "name" or "idd" therefore ends the whole parse through the
                // catch below.
                if (nameObj != null) {
                    country.setName(nameObj.getString("common"));
                }
                country.setNameCode(countryObject.getString("cca2"));
                JSONObject idd = countryObject.getJSONObject("idd");
                if (idd != null && idd.getJSONArray("suffixes") != null) {
                    JSONArray suffixes = idd.getJSONArray("suffixes");
                    // The phone code is the root followed by the first suffix only: root "+1" with
                    // suffixes ["242", ...] gives "+1242". An empty suffixes array gives the root
                    // alone.
                    String code = suffixes != null && suffixes.length() > 0 ? idd.getString("root").concat(suffixes.get(0).toString()) : idd.getString("root");
                    country.setPhoneCode(code);
                }

                country.setFlagResID(countryObject.getString("flag"));

                countries.add(country);
            }
        } catch (JSONException | IOException e) {
            Utils.handleLog(e);
        }
        return countries;
    }

    /**
     * Opens the system Wi-Fi settings screen; context must be a FragmentActivity because of the
     * cast.
     */
    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        fragmentActivity.startActivity(intent);
    }

    /**
     * Captures the ListView with id resource as three values: its first visible position, that
     * row's top offset relative to the list's top padding, and the adapter's item count (0 without
     * an adapter). A first row scrolled 30 px up in a list with 8 px top padding gives offset -38.
     * Returns null when activity is null; the view must exist in the activity's layout.
     */
    public static ListState saveListState(int resource, FragmentActivity activity, String identifierTAG) {
        if (activity != null) {
            ListView listView = activity.findViewById(resource);
            int index = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            int offset = view == null ? 0 : view.getTop() - listView.getPaddingTop();
            int size = listView.getAdapter() != null ? listView.getAdapter().getCount() : 0;
            return new ListState(index, offset, size, identifierTAG);
        }
        return null;
    }

    /**
     * Applies only when code is non-empty. A "00" prefix becomes "+", so "0044123" gives "+44123".
     * A number not starting with "+" loses its first character, whatever it is, and gets code in
     * front: "0612345" with code "+34" gives "+34612345". Numbers already starting with "+", and
     * any number when code is empty, come back unchanged. phone must not be null, and an empty
     * phone with a non-empty code makes substring(1) throw.
     */
    public static String setCountryCode(String phone, String code) {
        if (phone.startsWith("00") && !TextUtils.isEmpty(code)) {
            return "+".concat(phone.substring(2));
        } else if (!phone.startsWith("+") && !TextUtils.isEmpty(code)) {
            return code.concat(phone.substring(1));
        }
        return phone;
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so this cast is never checked and the throwable propagates as
        // it is. The declared RuntimeException is never returned; it only lets callers write
        // "throw sneakyThrow(...)" so no return statement is needed after the call.
        throw (T) thrown;
    }

}
