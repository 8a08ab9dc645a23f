/*
 * Maps event endpoints onto DataObjectListener callbacks. Each method builds an APIClient from an
 * EventsRequests request and an anonymous APIListener and calls build(). onError passes the
 * server's message through unchanged, while onResponse reads "data" and hands it to a deserializer
 * chosen for that endpoint. The four paged methods wrap their list, together with
 * MetaDeserializer.prepareMeta(response), in an APIResponsePage, and detail combines an event and
 * its posts into an EventDetail. A JSONException goes to Utils.handleError with the stored
 * context, and the listener then receives no callback.
 */
package com.landador.app.repositories.events;

import android.content.Context;

import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Event;
import com.landador.app.beans.EventDetail;
import com.landador.app.beans.User;
import com.landador.app.deserializer.EventDetailDeserializer;
import com.landador.app.deserializer.EventListDeserializer;
import com.landador.app.deserializer.EventPlaceDetailDeserializer;
import com.landador.app.deserializer.EventPlaceListDeserializer;
import com.landador.app.deserializer.GuestDeserializer;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.deserializer.PostsListDeserializer;
import com.landador.app.deserializer.UserListDeserializer;
import com.landador.app.enums.EventMode;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.events.EventsRequests;
import com.landador.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsRepository {

    /**
     * Passed to each deserializer that takes a context and to Utils.handleError; the inner
     * listeners read it when a response arrives.
     */
    public Context context;

    public EventsRepository(Context context) {
        this.context = context;
    }

    /**
     * Pages are declared with String elements taken from GuestDeserializer.getCheckedGuests,
     * unlike listGuests, which yields User objects.
     */
    public void checkedGuests(String eventId,
        int page,
        final DataObjectListener<APIResponsePage<String>> listener
    ) {
        // The request takes page before eventId, the reverse of this method's parameter
        // order.
        new APIClient(EventsRequests.checkedGuests(page, eventId), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray guestsArray = response.getJSONArray("data");
                    // GuestDeserializer is the one list deserializer in this class built without a
                    // context.
                    GuestDeserializer deserializer = new GuestDeserializer(guestsArray);
                    // prepareMeta is called on every response here with no has("meta") check,
                    // unlike CampaignsRepository.deliverPage, so the paged event calls rely on its
                    // own handling of a missing "meta".
                    MetaDeserializer metaDeserializer = new MetaDeserializer();

                    // This local page shadows the int page parameter inside the listener. The
                    // APIResponsePage is raw, so its elements are not checked against
                    // APIResponsePage<String>.
                    APIResponsePage page = new APIResponsePage(
                        deserializer.getCheckedGuests(), metaDeserializer.prepareMeta(response)
                    );

                    listener.onResponse(page);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void delete(String eventId, final DataObjectListener<String> listener) {
        new APIClient(EventsRequests.delete(eventId), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    // The message string from data.message is the only result of a delete; a
                    // missing "message" key reaches Utils.handleError.
                    String message = responseObject.getString("message");

                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    /**
     * Delivers an EventDetail rather than an Event: EventPlaceDetailDeserializer parses the event
     * fields and PostsListDeserializer parses the posts, both from the same "data" object.
     */
    public void detail(String eventId, final DataObjectListener<EventDetail> listener) {
        new APIClient(EventsRequests.detail(eventId), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    EventPlaceDetailDeserializer eventDeserializer = new EventPlaceDetailDeserializer(
                        context, responseObject
                    );
                    // A missing "posts" array throws before setEvent runs, so the listener gets
                    // nothing even when the event itself could have been parsed.
                    PostsListDeserializer postsDeserializer = new PostsListDeserializer(
                        context, responseObject.getJSONArray("posts")
                    );
                    EventDetail detail = new EventDetail();

                    detail.setEvent(eventDeserializer.prepareEvent());
                    detail.setPosts(postsDeserializer.preparePostsList());
                    listener.onResponse(detail);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    /**
     * Only page is sent with this request; no event id.
     */
    public void guestsToInvite(int page, final DataObjectListener<APIResponsePage<User>> listener) {
        // Uses UserListDeserializer like listGuests, so both deliver pages of User read from a
        // "data" array.
        new APIClient(EventsRequests.guestsToInvite(page), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Users come from the top-level "data" array, while prepareMeta is given the
                    // whole response rather than "data".
                    JSONArray usersArray = response.getJSONArray("data");
                    UserListDeserializer deserializer = new UserListDeserializer(context, usersArray);
                    MetaDeserializer metaDeserializer = new MetaDeserializer();

                    APIResponsePage page = new APIResponsePage(
                        deserializer.getUsers(), metaDeserializer.prepareMeta(response)
                    );

                    listener.onResponse(page);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void list(int page, int pageSize, EventMode eventMode, final DataObjectListener<APIResponsePage<Event>> listener) {
        // eventMode is passed to the request unchanged; this method does not check it for null.
        new APIClient(EventsRequests.list(page, pageSize, eventMode), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray eventsArray = response.getJSONArray("data");
                    // EventListDeserializer parses the general list, while listFromPlace uses
                    // EventPlaceListDeserializer; both fill an APIResponsePage of Event.
                    EventListDeserializer deserializer = new EventListDeserializer(context, eventsArray);
                    MetaDeserializer metaDeserializer = new MetaDeserializer();

                    APIResponsePage page = new APIResponsePage(
                        deserializer.getEvents(), metaDeserializer.prepareMeta(response)
                    );

                    listener.onResponse(page);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void listFromPlace(int page, int pageSize, String placeId, final DataObjectListener<APIResponsePage<Event>> listener) {
        // Here the request's argument order matches this method's: page, pageSize, then placeId.
        new APIClient(EventsRequests.listFromPlace(page, pageSize, placeId), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray eventsArray = response.getJSONArray("data");
                    // A place's events use EventPlaceListDeserializer, the list counterpart of the
                    // EventPlaceDetailDeserializer used by detail.
                    EventPlaceListDeserializer deserializer = new EventPlaceListDeserializer(
                        context, eventsArray
                    );
                    MetaDeserializer metaDeserializer = new MetaDeserializer();

                    APIResponsePage page = new APIResponsePage(
                        deserializer.getEvents(), metaDeserializer.prepareMeta(response)
                    );

                    listener.onResponse(page);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void listGuests(String eventId, int page, final DataObjectListener<APIResponsePage<User>> listener) {
        // As in checkedGuests, page comes before eventId in the request.
        new APIClient(EventsRequests.listGuests(page, eventId), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray usersArray = response.getJSONArray("data");
                    UserListDeserializer deserializer = new UserListDeserializer(context, usersArray);
                    MetaDeserializer metaDeserializer = new MetaDeserializer();

                    // Same shape as guestsToInvite: users from "data" plus meta from the whole
                    // response, delivered as a raw APIResponsePage.
                    APIResponsePage page = new APIResponsePage(
                        deserializer.getUsers(), metaDeserializer.prepareMeta(response)
                    );

                    listener.onResponse(page);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void participate(String eventId,
        JSONObject requestBody,
        final DataObjectListener<String> listener
    ) {
        // requestBody is forwarded as the caller built it; this method adds nothing to it.
        new APIClient(EventsRequests.participate(eventId, requestBody), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    // The listener gets only data.message, not an updated event or guest list.
                    String message = responseObject.getString("message");

                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void save(JSONObject data, final DataObjectListener<Event> listener) {
        new APIClient(EventsRequests.save(data), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject eventObject = response.getJSONObject("data");
                    // save and update share EventDetailDeserializer and deliver the Event from
                    // prepareEvent, so a change to its parsing affects both calls.
                    EventDetailDeserializer deserializer = new EventDetailDeserializer(
                        context, eventObject
                    );
                    Event event = deserializer.prepareEvent();

                    listener.onResponse(event);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    /**
     * Same response handling as save, but the request names an existing eventId along with the
     * data.
     */
    public void update(String eventId, JSONObject data, final DataObjectListener<Event> listener) {
        new APIClient(EventsRequests.update(eventId, data), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject eventObject = response.getJSONObject("data");
                    EventDetailDeserializer deserializer = new EventDetailDeserializer(
                        context, eventObject
                    );
                    Event event = deserializer.prepareEvent();

                    listener.onResponse(event);
                } catch (JSONException e) {
                    // As elsewhere, a JSONException here is reported through Utils.handleError and
                    // the update listener is left without a callback.
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }
}
