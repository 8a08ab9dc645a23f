/*
 * Stand-in for Firebase Remote Config (firebase-config not served; fetching needs Google's servers).
 * setDefaultsAsync reads the app's defaults XML (<defaultsMap><entry><key/><value/></entry>...),
 * fetchAndActivate completes successfully with nothing new fetched, so the active values are the
 * defaults; getBoolean / getDouble read them ("1", "true", "t", "yes", "y", "on" are true, any case;
 * a missing key gives false / 0.0). The defaults are read from the resources of the running
 * application (ActivityThread.currentApplication()), as getInstance() is given no Context.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Settings are ignored, so fetch timeout and minimum fetch interval have no effect.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Parses the XML on the calling thread and returns a completed Task, where Firebase does this
     * in the background.
     */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    key = null;
                    value = null;
                } else if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText().trim();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && key != null && value != null) {
                    read.put(key, value);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        defaults.clear();
        defaults.putAll(read);
        return Tasks.forResult(null);
    }

    /** Nothing can be fetched, so the active values become the defaults; the result says no fetched values were activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        // Values activated earlier are not kept, so each call resets the active values to the
        // defaults.
        active.clear();
        active.putAll(defaults);
        return Tasks.forResult(false);
    }

    public synchronized boolean getBoolean(String key) {
        String value = valueOf(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public synchronized double getDouble(String key) {
        String value = valueOf(key);
        if (value == null) return 0.0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private String valueOf(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }
}
