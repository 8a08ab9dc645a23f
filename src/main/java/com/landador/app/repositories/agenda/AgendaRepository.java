/*
 * Fetches one page of agenda events and hands it to a listener as an APIResponsePage. list builds
 * the request from the page, the page size and the mode. AgendaDeserializer turns the reply's data
 * array into events. MetaDeserializer reads the paging metadata from the whole reply, not from
 * data. Network failures reach the listener as the error string that APIClient builds.
 */
package com.landador.app.repositories.agenda;

import android.content.Context;

import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Event;
import com.landador.app.deserializer.AgendaDeserializer;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.enums.AgendaMode;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.agenda.AgendaRequests;
import com.landador.app.utils.ErrorMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaRepository {
    public Context appContext;

    public AgendaRepository(Context applicationContext) {
        this.appContext = applicationContext;
    }

    public void list(int page, int itemPerPage, AgendaMode mode, DataObjectListener<APIResponsePage<Event>> listener) {
        APIClient client = new APIClient(AgendaRequests.list(page, itemPerPage, mode), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray events = response.getJSONArray("data");
                    AgendaDeserializer agendaDeserializer = new AgendaDeserializer(appContext, events);
                    List<Event> list = agendaDeserializer.prepareAgenda();
                    MetaDeserializer deserializer = new MetaDeserializer();
                    APIResponsePage<Event> paginatedListEvents = new APIResponsePage<>(list, deserializer.prepareMeta(response));
                    listener.onResponse(paginatedListEvents);

                } catch (JSONException e) {
                    // On a malformed reply the listener gets neither callback. Only the generic
                    // message from ErrorMessage is shown.
                    e.printStackTrace();
                    ErrorMessage.display(appContext);
                }
            }

            @Override
            public void onError(String errorInformation) {

                listener.onError(errorInformation);
            }
        });

        client.build();
    }

}
