/*
 * Builds unsent requests for places and their hotspots, plus two Google Geocoding lookups. The
 * place endpoints cover listing, counting, detail, save, update, delete and follow. The hotspot
 * endpoints cover status, payload, logs, Wi-Fi requests and connections. mapSearch is the only
 * builder that assembles its query string by hand: it reads the map's visible corners and the
 * category filter from Utils and chooses which filters to append. Every builder forces a network
 * response and turns off caching.
 */
package com.landador.app.requests.places;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.enums.PlaceMode;
import com.landador.app.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import org.json.JSONObject;

import timber.log.Timber;

public class PlaceRequests {
    /**
     * Uses the same me/places endpoint as list, with type fixed to owned and one place per page.
     */
    public static ANRequest count() {
        return AndroidNetworking.get(Utils.apiURL("me/places"))
                .addQueryParameter("type", "owned")
                .addQueryParameter("per", "1")
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Deletes by the path place/<id>; ids are concatenated unencoded, so a null id gives
     * place/null.
     */
    public static ANRequest delete(String placeId) {
        return AndroidNetworking.delete(Utils.apiURL("place/" + placeId))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest detail(String placeId) {
        return AndroidNetworking.get(Utils.apiURL("place/" + placeId))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * The follow and unfollow builders share place/<id>/follow and differ only in POST versus
     * DELETE.
     */
    public static ANRequest follow(String placeId) {
        return AndroidNetworking.post(Utils.apiURL("place/" + placeId + "/follow"))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * A GET of place/<id>/light, a separate read from detail on the same place.
     */
    public static ANRequest light(String placeId) {
        return AndroidNetworking.get(Utils.apiURL("place/" + placeId + "/light"))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Uses the same me/places endpoint as count, with caller-chosen paging and a lowercased
     * PlaceMode name; for example, a constant ABC becomes type=abc.
     */
    public static ANRequest list(int page, int per, PlaceMode type) {
        return AndroidNetworking.get(Utils.apiURL("me/places"))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .addQueryParameter("type", type.name().toLowerCase())
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    public static ANRequest locationAddress(String location) {
        // Forward geocoding through the Google Geocoding API: an address string goes in, URL-encoded,
        // and a JSON result comes back.
        return AndroidNetworking.get("https://maps.googleapis.com/maps/api/geocode/json?key=YOUR_GOOGLE_MAPS_API_KEY&address=" + Utils.encodeURL(location))
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    /**
     * Reverse geocoding: the coordinates are joined as latlng=lat,lng, so 48.85 and 2.35 give
     * latlng=48.85,2.35. The doubles use Java's default string formatting.
     */
    public static ANRequest mapAddressLocation(double latitude, double longitude) {
        return AndroidNetworking.get("https://maps.googleapis.com/maps/api/geocode/json?" +
                "latlng=" + latitude + "," + longitude + "&key=YOUR_GOOGLE_MAPS_API_KEY")
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Searches the visible map area. The latitude and longitude go as uplat and uplng, and the
     * region's corners go as the bl and tr bounds. The region must not be null.
     */
    public static ANRequest mapSearch(double latitude, double longitude, VisibleRegion region, String filterText) {
        // nearLeft is the bottom-left corner of the visible region and is sent as the bllat and
        // bllng pair.
        LatLng nearLeft = region.nearLeft;
        double bllatitude = nearLeft.latitude;
        double bllongitude = nearLeft.longitude;
        // farRight is the top-right corner and is sent as the trlat and trlng pair.
        LatLng farRight = region.farRight;
        double trlatitude = farRight.latitude;
        double trlongitude = farRight.longitude;
        // The category filter comes from Utils; it must not be null, since isEmpty is called on it
        // below.
        String typesFilterApplied = Utils.cleanTypeOfCategories();

        // The whole query, including place/?, goes through Utils.apiURL as one path string, so
        // each parameter is joined by & here. For example, with types a and text cafe, the URL
        // ends with &search=cafe&types=a; with text only, it ends with &search=cafe.
        String url = Utils.apiURL("place/?" +
                "uplat=" + latitude + "&" +
                "uplng=" + longitude + "&" +
                "bllng=" + bllongitude + "&" +
                "bllat=" + bllatitude + "&" +
                "trlng=" + trlongitude + "&" +
                "trlat=" + trlatitude
        );
        // Only non-empty filters are appended, and with both empty the URL stays as built. The
        // search text is URL-encoded. filterText must not be null, since isEmpty is called on it.
        if (!typesFilterApplied.isEmpty() && filterText.isEmpty())
            url = url.concat("&types=" + typesFilterApplied);
        else if (typesFilterApplied.isEmpty() && !filterText.isEmpty())
            url = url.concat("&search=" + Utils.encodeURL(filterText));
        else if (!typesFilterApplied.isEmpty() && !filterText.isEmpty())
            url = url.concat("&search=" + Utils.encodeURL(filterText) + "&types=" + typesFilterApplied);
        // Logs the final URL at debug level through Timber, which outputs only if a tree is
        // planted.
        Timber.d("url BE : %s", url);
        return AndroidNetworking.get(url)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    /**
     * The hotspot endpoints take the hotspot id, not the place id; this one reads
     * hotspot/<id>/payload.
     */
    public static ANRequest payloadAPI(String hotspotId) {
        return AndroidNetworking.get(Utils.apiURL("hotspot/" + hotspotId + "/payload"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * Creates a place by POSTing the JSON body to the bare place path; update and delete then
     * address place/<id>.
     */
    public static ANRequest save(JSONObject body) {
        return AndroidNetworking.post(Utils.apiURL("place"))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Posts the caller's JSON log body to hotspot/<id>/logs.
     */
    public static ANRequest sendLogServer(String hotspotId, JSONObject body) {
        return AndroidNetworking.post(Utils.apiURL("hotspot/" + hotspotId + "/logs"))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * A POST with no body to hotspot/<id>/request.
     */
    public static ANRequest sendWifi(String hotspotId) {
        return AndroidNetworking.post(Utils.apiURL("hotspot/" + hotspotId + "/request"))
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    /**
     * A GET of hotspot/<id>/status with no parameters.
     */
    public static ANRequest status(String hotspotId) {
        return AndroidNetworking.get(Utils.apiURL("hotspot/" + hotspotId + "/status"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    public static ANRequest unfollow(String placeId) {
        return AndroidNetworking.delete(Utils.apiURL("place/" + placeId + "/follow"))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest update(String placeId, JSONObject body) {
        return AndroidNetworking.put(Utils.apiURL("place/" + placeId))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * A POST with no body to hotspot/<id>/connect, separate from the request path that sendWifi
     * uses.
     */
    public static ANRequest userConnectedHotspot(String hotspotId) {
        return AndroidNetworking.post(Utils.apiURL("hotspot/" + hotspotId + "/connect"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
}
