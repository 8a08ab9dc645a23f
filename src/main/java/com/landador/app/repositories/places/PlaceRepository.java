/*
 * Wraps the place endpoints and two address lookups in one callback pattern. Each method gets a
 * request from PlaceRequests and attaches an APIListener that passes transport errors to the
 * caller's DataObjectListener. The listener turns the JSON reply into beans, and the method then
 * calls build(). Single-place replies from detail, light, save and update all go through
 * PlaceDetailDeserializer, and list replies pair a deserialized list with MetaDeserializer paging
 * info. locationAddress and mapAddressLocation read a results array instead of data. Parse
 * failures go to Utils.handleError, and only locationAddress also calls the listener's onError.
 */
package com.landador.app.repositories.places;

import android.content.Context;

import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Location;
import com.landador.app.beans.Place;
import com.landador.app.beans.PlaceDetail;
import com.landador.app.beans.QRPayload;
import com.landador.app.beans.StatusWifi;
import com.landador.app.deserializer.LocationDeserializer;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.deserializer.PlaceDetailDeserializer;
import com.landador.app.deserializer.PlacesListDeserializer;
import com.landador.app.deserializer.PostsListDeserializer;
import com.landador.app.deserializer.QRPayloadDeserializer;
import com.landador.app.deserializer.StatusDeserializer;
import com.landador.app.enums.PlaceMode;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.places.PlaceRequests;
import com.landador.app.utils.Utils;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceRepository {

    /**
     * Read inside the response callbacks by every deserializer that takes one and by
     * Utils.handleError; set by the constructor, public and reassignable.
     */
    public Context context;

    public PlaceRepository(Context context) {
        this.context = context;
    }

    /**
     * Returns only the paging meta for the count request. The whole response goes to
     * MetaDeserializer and no field is read here, so there is no local parse step and no try
     * block.
     */
    public void count(final DataObjectListener<APIResponseMeta> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.count(), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                MetaDeserializer metaDeserializer = new MetaDeserializer();
                APIResponseMeta apiResponseMeta = metaDeserializer.prepareMeta(response);
                listener.onResponse(apiResponseMeta);
            }
        });
        apiClient.build();
    }

    /**
     * Deletes the place with placeId and reports data.message. A reply without data.message
     * reaches only Utils.handleError.
     */
    public void delete(String placeId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.delete(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Builds a PlaceDetail from two parts of the same data object. PlaceDetailDeserializer reads
     * the place fields and PostsListDeserializer reads the posts array. If posts is missing or not
     * an array, getJSONArray throws before PlaceDetail is built, so the listener is not called.
     */
    public void detail(String placeId, final DataObjectListener<PlaceDetail> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.detail(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    PlaceDetailDeserializer placeDetailDeserializer = new PlaceDetailDeserializer(context, data);
                    PostsListDeserializer postsListDeserializer = new PostsListDeserializer(context, data.getJSONArray("posts"));
                    // The result pairs the place with its posts; light, save and update return
                    // only the first part.
                    PlaceDetail placeDetail = new PlaceDetail(placeDetailDeserializer.getPlaceDetail(), postsListDeserializer.preparePostsList());
                    listener.onResponse(placeDetail);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }

    /**
     * Follows the place and reports data.message; a reply without it ends in Utils.handleError
     * only.
     */
    public void follow(String placeId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.follow(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Fetches the place and returns just what PlaceDetailDeserializer produces from data, without
     * reading posts, unlike detail. A reply with no posts array therefore still succeeds here.
     */
    public void light(String placeId, final DataObjectListener<Place> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.light(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    PlaceDetailDeserializer placeDetailDeserializer = new PlaceDetailDeserializer(context, data);
                    listener.onResponse(placeDetailDeserializer.getPlaceDetail());
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Fetches one page of places for the given PlaceMode, with page and per passed through to
     * PlaceRequests.list. data must be a JSON array, and the same full response supplies the
     * paging meta for the APIResponsePage.
     */
    public void list(int page, int per, PlaceMode placeMode, final DataObjectListener<APIResponsePage<Place>> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.list(page, per, placeMode), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    MetaDeserializer metaDeserializer = new MetaDeserializer();
                    PlacesListDeserializer placesListDeserializer = new PlacesListDeserializer(context, data);
                    APIResponsePage<Place> apiResponsePage = new APIResponsePage<Place>(placesListDeserializer.getPlaces(), metaDeserializer.prepareMeta(response));
                    listener.onResponse(apiResponsePage);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Reads results[0].geometry.location. An empty results array makes getJSONObject(0) throw, so
     * no location is delivered: the error is shown and the listener gets onError.
     */
    public void locationAddress(String address, final DataObjectListener<Location> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.locationAddress(address), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray result = response.getJSONArray("results");
                    // Only the first entry of results is used and any further matches are ignored.
                    // The geometry object is turned into text so a second JSON library can read
                    // it.
                    String geometry = result.getJSONObject(0).getJSONObject("geometry").toString();
                    // LocationDeserializer takes a Gson JsonObject, so the org.json object is
                    // converted through its text form. The cast holds because getJSONObject
                    // already required geometry to be an object.
                    JsonObject geometryObject = (JsonObject)JsonParser.parseString(geometry);
                    LocationDeserializer locationDeserializer = new LocationDeserializer();
                    listener.onResponse(locationDeserializer.prepareLocation(geometryObject));
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                    listener.onError(e.getMessage());
                }
            }
        });
        apiClient.build();
    }

    /**
     * Reverse lookup that returns formatted_address of the first entry in results. An empty
     * results array throws at getJSONObject(0), and unlike locationAddress that goes only to
     * Utils.handleError, so the caller gets no callback.
     */
    public void mapAddressLocation(double latitude, double longitude, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.mapAddressLocation(latitude, longitude), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray result = response.getJSONArray("results");
                    String formattedAddress = result.getJSONObject(0).getString("formatted_address");
                    listener.onResponse(formattedAddress);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Searches for query around latitude and longitude within visibleRegion; all four values go to
     * PlaceRequests.mapSearch unchanged. The result is a plain List with no paging meta, unlike
     * list.
     */
    public void mapSearch(double latitude, double longitude, VisibleRegion visibleRegion, String query, final DataObjectListener<List<Place>> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.mapSearch(latitude, longitude, visibleRegion, query), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    // Each search result wraps its place in a "place" object
                    JSONArray placesArray = new JSONArray();
                    // Copies each entry's inner place object into a new array, so
                    // PlacesListDeserializer gets bare place objects instead of search-result
                    // wrappers. An entry that is not an object or lacks place throws a
                    // JSONException. That aborts the whole search rather than skipping the entry,
                    // so none of the results reach the listener.
                    for (int i = 0; i < data.length(); i++) {
                        if (data.get(i) != null) {
                            JSONObject searchResult = data.getJSONObject(i);
                            JSONObject placeObj = searchResult.getJSONObject("place");
                            placesArray.put(placeObj);
                        }
                    }
                    // The deserializer runs once over the collected array after the loop. For an
                    // empty data array it gets an empty array too.
                    PlacesListDeserializer placesListDeserializer = new PlacesListDeserializer(context, placesArray);
                    listener.onResponse(placesListDeserializer.getPlaces());
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Fetches the QR payload for placeId. The data object goes to
     * QRPayloadDeserializer.prepareQRPayload, and its QRPayload is what the listener receives. A
     * reply without a data object reaches only Utils.handleError.
     */
    public void payLoadAPI(String placeId, final DataObjectListener<QRPayload> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.payloadAPI(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    QRPayloadDeserializer qrPayloadDeserializer = new QRPayloadDeserializer();
                    QRPayload qrPayload = qrPayloadDeserializer.prepareQRPayload(data);
                    listener.onResponse(qrPayload);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }

    /**
     * Creates a place from the caller-built body, which is passed as is. The reply's data object
     * is parsed by PlaceDetailDeserializer, so the caller receives the place as stored rather than
     * the body it sent.
     */
    public void save(JSONObject body, final DataObjectListener<Place> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.save(body), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    PlaceDetailDeserializer placeDetailDeserializer = new PlaceDetailDeserializer(context, data);
                    listener.onResponse(placeDetailDeserializer.getPlaceDetail());
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Sends body as a log entry tied to placeId and reports data.message. Both arguments go
     * unchanged to PlaceRequests.sendLogServer.
     */
    public void sendLogServer(String placeId, JSONObject body, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.sendLogServer(placeId, body), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Sends the Wi-Fi request for placeId and reports data.message, with the same handling of a
     * malformed reply as the other message-returning calls.
     */
    public void sendWifi(String placeId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.sendWifi(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Reads the place's Wi-Fi status. The data object goes to StatusDeserializer.prepareStatus,
     * and the resulting StatusWifi is passed to the listener.
     */
    public void status(String placeId, final DataObjectListener<StatusWifi> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.status(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    StatusDeserializer statusDeserializer = new StatusDeserializer();
                    StatusWifi statusWifi = statusDeserializer.prepareStatus(data);
                    listener.onResponse(statusWifi);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        });
        apiClient.build();
    }

    /**
     * Reverses follow for placeId and reports data.message. A reply without it reaches only
     * Utils.handleError.
     */
    public void unfollow(String placeId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.unfollow(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Sends body as the changes for placeId. The returned place is parsed from data in the same
     * way as save and light, so callers get the place as stored after the update.
     */
    public void update(String placeId, JSONObject body, final DataObjectListener<Place> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.update(placeId, body), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    PlaceDetailDeserializer placeDetailDeserializer = new PlaceDetailDeserializer(context, data);
                    listener.onResponse(placeDetailDeserializer.getPlaceDetail());
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });
        apiClient.build();
    }

    /**
     * Reports that the user connected to the place's hotspot and passes on data.message. It
     * follows the same error path as the other message-returning calls.
     */
    public void userConnectedHotspot(String placeId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(PlaceRequests.userConnectedHotspot(placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }
}
