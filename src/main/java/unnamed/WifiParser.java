/*
 * Builds a Wifi bean from a place's "wifi" JSON object. Each of id, name and password is set only
 * when its key is present.
 */
package unnamed;

import com.landador.app.beans.Wifi;
import com.google.gson.JsonObject;

/**
 * Reads the "wifi" object of a place ({"name": ssid, "password": psk}). Without one the place has
 * no Wi-Fi (null); a missing key leaves that field unset.
 */
public class WifiParser {

    public WifiParser() {
    }

    public Wifi parseWifi(JsonObject place) {
        // A "wifi" value that is not an object is treated the same as a missing one and gives
        // null.
        if (!place.has("wifi") || !place.get("wifi").isJsonObject()) {
            return null;
        }
        JsonObject wifiObject = place.getAsJsonObject("wifi");
        Wifi wifi = new Wifi();
        // Keys are checked one by one, so a partial object such as {"name": "x"} gives a Wifi with
        // only its name set.
        if (wifiObject.has("id")) {
            wifi.setId(wifiObject.get("id").getAsString());
        }
        if (wifiObject.has("name")) {
            wifi.setName(wifiObject.get("name").getAsString());
        }
        if (wifiObject.has("password")) {
            wifi.setPassword(wifiObject.get("password").getAsString());
        }
        return wifi;
    }
}
