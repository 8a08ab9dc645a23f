/*
 * Collects the place form inside a view into the JSON body for creating a place. Coordinates come
 * from the separate location first and from the place's stored location otherwise. The picture
 * comes only from an existing place, and the delivery and menu links are read only while the
 * external links container is visible. getData reads the widgets when it is called, so the form
 * must still be on screen.
 */
package com.landador.app.serializer;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.landador.app.R;
import com.landador.app.beans.Location;
import com.landador.app.beans.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PlaceCreateSerializer {
    public View view;
    public Place place;
    public Location location;

    /**
     * location must be non-null, since getData reads it without a check; place may be null.
     */
    public PlaceCreateSerializer(View view, Place place, Location location) {
        this.view = view;
        this.place = place;
        this.location = location;
    }
    public JSONObject getData() {
        EditText name = view.findViewById(R.id.place_name);
        EditText wifi_name = view.findViewById(R.id.place_name_wifi);
        EditText wifi_password = view.findViewById(R.id.place_password_wifi);
        TextView categories = view.findViewById(R.id.place_categories);
        Switch is_company = view.findViewById(R.id.place_is_company);
        EditText email = view.findViewById(R.id.place_email);
        EditText about = view.findViewById(R.id.place_about);
        EditText phone = view.findViewById(R.id.place_phone);
        EditText site = view.findViewById(R.id.place_site);
        EditText delivery_url = view.findViewById(R.id.delivery_url);
        EditText menu_url = view.findViewById(R.id.menu_url);
        Switch is_public = view.findViewById(R.id.place_is_public);

        JSONObject data = new JSONObject();
        JSONObject wifi             = new JSONObject();
        JSONObject locationObject   = new JSONObject();
        JSONObject externalLinks    = new JSONObject();
        JSONArray types             = new JSONArray();
        try {
            wifi.put("name",     wifi_name.getText().toString());
            wifi.put("password", wifi_password.getText().toString());
            //ubicacion
            if( !TextUtils.isEmpty( this.location.getLng() )
                    && !TextUtils.isEmpty( this.location.getLat() ) ){
                // Both strings go through Double.parseDouble. A non-numeric value throws
                // NumberFormatException, which the JSONException handler below does not catch, so
                // it propagates out of getData.
                locationObject.put("lng",   Double.parseDouble( this.location.getLng() ) );
                locationObject.put("lat",   Double.parseDouble( this.location.getLat() ) );
            }else if( place != null &&  place.getLocation() != null
                    && !TextUtils.isEmpty( place.getLocation().getLng() )
                    && !TextUtils.isEmpty( place.getLocation().getLat() ) ){
                // The fallback: the place's own coordinates, when it has them.
                locationObject.put("lng",   Double.parseDouble( place.getLocation().getLng() ));
                locationObject.put("lat",   Double.parseDouble( place.getLocation().getLat() ));
            }
            if( this.place != null && !TextUtils.isEmpty( this.place.getPicture() )){
                data.put("picture", this.place.getPicture());
            }
            data.put("name", name.getText().toString());
            // When neither source has usable coordinates, location is sent as an empty object
            // rather than left out.
            data.put("location", locationObject);
            // types always holds exactly one entry, the category text as shown, even when that
            // text is empty.
            types.put(categories.getText().toString());
            data.put("types", types);
            data.put("isBusiness", is_company.isChecked());
            data.put("email", email.getText().toString());
            data.put("about", about.getText().toString());
            // The form shows a public switch, so its state is inverted: with the switch checked,
            // isPrivate is sent as false.
            data.put("isPrivate", !is_public.isChecked());
            data.put("wifi", wifi);
            data.put("phone", phone.getText().toString());
            data.put("website", site.getText().toString());
            // When the container is hidden, externalLinks is never sent, whatever the two fields
            // hold.
            if(view.findViewById(R.id.container_external_links).getVisibility() == View.VISIBLE){
                String delivery_link = delivery_url.getText().toString();
                if (!TextUtils.isEmpty(delivery_link)) {
                    if (!(delivery_link.startsWith("http://") || delivery_link.startsWith("https://"))) {
                        delivery_link = "https://" + delivery_link;
                    }
                    // Only the host is lowercased; path and query keep their case.
                    Uri deliveryUri = Uri.parse(delivery_link);
                    externalLinks.put("delivery", deliveryUri.buildUpon().encodedAuthority(deliveryUri.getEncodedAuthority().toLowerCase()).build().toString());
                }
                String menu_link = menu_url.getText().toString();
                if (!TextUtils.isEmpty(menu_link)) {
                    if (!(menu_link.startsWith("http://") || menu_link.startsWith("https://"))) {
                        menu_link = "https://" + menu_link;
                    }
                    // Only the host is lowercased; path and query keep their case.
                    Uri menuUri = Uri.parse(menu_link);
                    externalLinks.put("menu", menuUri.buildUpon().encodedAuthority(menuUri.getEncodedAuthority().toLowerCase()).build().toString());
                }
                // The prefixed values are non-empty exactly when the typed text was, so the object
                // is added only if at least one link was entered.
                if (!TextUtils.isEmpty(menu_link) || !TextUtils.isEmpty(delivery_link))
                    data.put("externalLinks", externalLinks);
            }
        } catch (JSONException e) {
            // The error is logged, and the partly filled object is still returned.
            Timber.tag("PlaceCreateSerializer").e(e);
        }
        return data;
    }
}
