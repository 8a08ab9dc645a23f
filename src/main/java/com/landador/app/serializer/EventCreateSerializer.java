/*
 * Turns the event form inside a view, plus the dates, place and invited friends held by the
 * caller, into the JSON body for creating an event. The constructor only stores its arguments.
 * getData reads the widgets when it is called, so it must run while the view still holds the
 * user's input.
 */
package com.landador.app.serializer;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.landador.app.R;
import com.landador.app.beans.Event;
import com.landador.app.utils.UtilsDate;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCreateSerializer {
    public View view;
    public List<String> invitedFriends;
    public Event event;
    public Date startDate;
    public Date endDate;
    public String place;

    public EventCreateSerializer(View view,
                                 List<String> invitedFriends,
                                 Event event,
                                 Date startDate,
                                 Date endDate,
                                 String place) {
        this.view = view;
        this.invitedFriends = invitedFriends;
        this.event = event;
        this.startDate = startDate;
        this.endDate = endDate;
        this.place = place;
    }

    /**
     * invitedFriends must be non-null, and the view must contain all four widgets; otherwise a
     * NullPointerException follows.
     */
    public JSONObject getData() {
        Switch inviteFollowers = view.findViewById(R.id.switch_invite_followers);
        Switch isPrivate = view.findViewById(R.id.event_is_public);
        EditText name = view.findViewById(R.id.event_name);
        EditText about = view.findViewById(R.id.event_about);

        JSONObject data = new JSONObject();
        JSONArray invitedFriendsAux = new JSONArray();
        for (int a = 0; a < invitedFriends.size(); a++) {
            invitedFriendsAux.put(this.invitedFriends.get(a));
        }
        try {
            // A picture is sent only when an event is given and already has one; otherwise the key
            // is left out.
            if (event != null && !TextUtils.isEmpty(event.getPicture())) {
                data.put("picture", event.getPicture());
            }
            data.put("endDate", UtilsDate.toISO8601UTC(this.endDate));
            data.put("startDate", UtilsDate.toISO8601UTC(this.startDate));
            // isPrivate takes the checked state of the switch with id event_is_public as it is,
            // without inverting it.
            data.put("isPrivate", isPrivate.isChecked());
            data.put("place", place);
            data.put("name", name.getText().toString());
            data.put("notifyFollowers", inviteFollowers.isChecked());
            data.put("friendsToInvite", invitedFriendsAux);
            data.put("about", about.getText().toString());
        } catch (JSONException e) {
            // On a JSONException the object is still returned, holding whatever keys were put
            // before the failure.
            e.printStackTrace();
        }
        return data;
    }
}
