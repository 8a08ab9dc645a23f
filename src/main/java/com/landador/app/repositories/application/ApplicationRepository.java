/*
 * Runs the app-level API calls: categories, the login token, the bottom-bar counters, the current
 * user and the device update. Each method pairs a request from ApplicationRequests with an
 * APIListener inside an APIClient and starts it with build. A parsing failure goes to
 * Utils.handleError and skips the listener. The exception is getCategories, which logs the user
 * out on bad JSON and still passes the raw reply on. getCategories is the only method that writes
 * local state, into Realm.
 */
package com.landador.app.repositories.application;

import android.content.Context;

import com.landador.app.R;
import com.landador.app.beans.ApplicationData;
import com.landador.app.beans.BottomBar;
import com.landador.app.beans.Category;
import com.landador.app.beans.Device;
import com.landador.app.beans.Me;
import com.landador.app.deserializer.DeviceDeserializer;
import com.landador.app.deserializer.MeDeserializer;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.application.ApplicationRequests;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsRequest;

import io.realm.Realm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ApplicationRepository {
    public Context appContext;

    public ApplicationRepository(Context applicationContext) {

        this.appContext = applicationContext;
    }

    /**
     * Saves the returned categories into the default Realm. It then renames every stored Category,
     * not only those in this reply, from the categories string array.
     */
    public void getCategories(DataObjectListener<String> listener) {
        APIClient client = new APIClient(ApplicationRequests.getCategories(), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                Realm realm;

                String[] categoriesTitles = appContext.getResources().getStringArray(R.array.categories);

                try {
                    JSONArray categories = response.getJSONArray("data");
                    realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // createOrUpdateAllFromJson updates rows whose primary key matches and inserts
                    // the rest, so repeated calls do not duplicate categories.
                    realm.createOrUpdateAllFromJson(Category.class, categories);
                    List<Category> categoryList = realm.where(Category.class).findAll();
                    // Category names come from local resources, matched by position
                    for (int i = 0; i < categoryList.size(); i++) {
                        // The string array needs at least as many entries as there are stored
                        // categories. With 5 rows and 4 titles, i = 4 throws
                        // ArrayIndexOutOfBoundsException.
                        categoryList.get(i).setName(categoriesTitles[i]);
                        // position records the same index used to pick the name, so the first
                        // result gets 0.
                        categoryList.get(i).setPosition(i);
                    }

                    realm.commitTransaction();

                } catch (JSONException e) {
                    Timber.e("Categories parsing : %s", e.getMessage());
                    UtilsRequest.logOut(appContext);
                }

                Timber.d("Saving categories ");
                // The listener receives the raw reply text, not the stored categories. It is
                // called whether or not parsing succeeded.
                listener.onResponse(response.toString());
            }

            @Override
            public void onError(String errorInformation) {

                // Network failures pass through as the string that APIClient builds.
                listener.onError(errorInformation);
            }
        });

        client.build();
    }


    /**
     * Exchanges the device id, the Firebase token and the phone number for a token, a refresh
     * token and the onboarded flag. It does not store them; that is left to the listener.
     */
    public void getJWTFromServer(String deviceId, String firebaseToken, String phoneNumber, DataObjectListener<ApplicationData> listener) {
        APIClient client = new APIClient(ApplicationRequests.getJWTFromServer(deviceId, firebaseToken, phoneNumber), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any missing field raises JSONException, so a partial reply never reaches the
                    // listener.
                    JSONObject data = response.getJSONObject("data");
                    String token = data.getString("token");
                    String refreshToken = data.getString("refreshToken");
                    boolean onboarded = data.getBoolean("onboarded");
                    ApplicationData applicationData = new ApplicationData(token, refreshToken, onboarded);
                    listener.onResponse(applicationData);

                } catch (JSONException e) {
                    Utils.handleError(appContext, e);
                }
            }

            @Override
            public void onError(String error) {

                listener.onError(error);
            }
        });

        client.build();
    }

    public void getNotificationBottomBar(DataObjectListener<BottomBar> listener) {
        APIClient client = new APIClient(ApplicationRequests.getNotificationBottomBar(), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Both counters must be present in data and convertible to int, or the
                    // listener is skipped.
                    int campaignsCount = data.getInt("campaignsCount");
                    int notificationsCount = data.getInt("notificationsCount");
                    BottomBar bottomBar = new BottomBar(campaignsCount, notificationsCount);
                    listener.onResponse(bottomBar);

                } catch (JSONException e) {
                    Utils.handleError(appContext, e);
                }
            }

            @Override
            public void onError(String error) {

                listener.onError(error);
            }
        });

        client.build();
    }

    public void me(DataObjectListener<Me> listener) {
        APIClient client = new APIClient(ApplicationRequests.me(), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONObject data = response.getJSONObject("data");
                    MeDeserializer meDeserializer = new MeDeserializer();
                    // Parsing is left to MeDeserializer. A JSONException from it goes to
                    // Utils.handleError like a missing data field.
                    Me me = meDeserializer.prepareMe(data);
                    listener.onResponse(me);

                } catch (JSONException e) {
                    Utils.handleError(appContext, e);
                }
            }

            @Override
            public void onError(String error) {

                listener.onError(error);
            }
        });

        client.build();
    }

    /**
     * Sends the given device JSON. The listener gets a Device parsed from the reply's data, not
     * the object that was sent.
     */
    public void updateDevice(JSONObject jsonObject, DataObjectListener<Device> listener) {
        APIClient client = new APIClient(ApplicationRequests.updateDevice(jsonObject), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONObject data = response.getJSONObject("data");
                    DeviceDeserializer deserializer = new DeviceDeserializer();
                    Device device = deserializer.prepareDevice(data);
                    listener.onResponse(device);

                } catch (JSONException e) {
                    Utils.handleError(appContext, e);
                }
            }

            @Override
            public void onError(String error) {

                listener.onError(error);
            }
        });

        client.build();
    }
}
