/*
 * Builds, without sending, a paged GET of the current user's agenda events from me/events. The
 * request skips the response cache and always goes to the network, and the caller executes it.
 */
package com.landador.app.requests.agenda;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.enums.AgendaMode;
import com.landador.app.utils.Utils;

public class AgendaRequests
{
    public static ANRequest list(int page, int per, AgendaMode mode)
    {
        // The mode is sent by its lowercased enum name, so a constant ABC_DEF is sent as
        // type=abc_def.
        return AndroidNetworking.get(Utils.apiURL("me/events"))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .addQueryParameter("type", mode.name().toLowerCase())
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }
}
