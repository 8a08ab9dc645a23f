/*
 * Requests the category list from ApplicationRepository and logs the response; any error logs the
 * user out through UtilsRequest.
 */
package com.landador.app.utils;

import android.content.Context;

import com.landador.app.repositories.application.ApplicationRepository;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

public class FetchCategories {

    public Context context;

    public FetchCategories(Context context) {

        this.context = context;
    }

    public void load() {
        new ApplicationRepository(context).getCategories(new DataObjectListener() {
            @Override
            public void onResponse(Object response) {

                // The response must be a String, or this cast throws ClassCastException; the
                // result is only logged and never stored.
                String result = (String)response;
                Timber.d(result);

            }

            @Override
            public void onError(String error) {
                Timber.e("Categories : %s", error);
                UtilsRequest.logOut(context);
            }
        });
    }
}
