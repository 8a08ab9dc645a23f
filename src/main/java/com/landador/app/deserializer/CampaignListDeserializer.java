/*
 * Maps a JSON array of campaign objects onto Campaign instances through
 * CampaignDetailDeserializer, one element at a time, keeping array order. If an element is not an
 * object, the exception is logged under this class's tag and the list built so far is returned.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CampaignListDeserializer {

    public Context context;
    public JSONArray jsonArray;

    public CampaignListDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public List<Campaign> getCampaignsList() {
        JSONObject jsonObject;
        List<Campaign> campaignList = new ArrayList<>();
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                // A non-object element throws here and stops the loop, so later elements are
                // skipped.
                jsonObject = jsonArray.getJSONObject(j);
                CampaignDetailDeserializer detailDeserializer = new CampaignDetailDeserializer(context,jsonObject);
                Campaign campaign = detailDeserializer.getCampaignDetail();
                campaignList.add(campaign);
            }

        } catch (JSONException e) {
            Timber.tag(CampaignListDeserializer.class.getSimpleName()).e(e);
        }
        return campaignList;
    }
}
