/*
 * Answers a decoded Request by dispatching on its kind to the DesktopConnectListener. Access-point
 * and credential queries are answered with strings from the listener, encoded as bytes, while a
 * connection-status request notifies the listener and yields no reply.
 */
package landador.core.desktop_connect

import landador.core.desktop_connect.model.Request
import landador.core.desktop_connect.model.Response
import landador.core.utils.Log
import landador.core.utils.toHex
import kotlin.ExperimentalStdlibApi

@ExperimentalStdlibApi
class RequestHandler(val listener: DesktopConnectListener) {
    /**
     * Every reply carries the request kind so the caller can match it, and text is encoded as
     * UTF-8.
     */
    private fun createResponse(requestKind: Request.Kind, string: String): Response {
        return Response(requestKind, string.toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns null when no reply should be sent; the request payload is only logged, never parsed.
     */
    fun responseForRequest(request: Request): Response? {
        Log.debug("[DesktopConnect] - Received request: ${request.kind}")
        request.data?.let {
            Log.verbose(
                "[DesktopConnect] - Request raw content: ${it.toHex()}"
            )
        }

        when (request.kind) {
            Request.Kind.GetPSK -> {
                val point = listener.onGetAccessPoint()
                return createResponse(Request.Kind.GetPSK, point.password)
            }
            Request.Kind.GetSSID -> {
                val point = listener.onGetAccessPoint()
                return createResponse(Request.Kind.GetSSID, point.ssid)
            }
            Request.Kind.GetAPIAuthenticationToken -> {
                val apiCreds = listener.onGetAPICredentials()
                return createResponse(Request.Kind.GetAPIAuthenticationToken, apiCreds)
            }
            Request.Kind.GetPlaceIdentifier -> {
                throw Exception("Not implemented")
            }
            Request.Kind.SetAPConnectionStatus -> {
                listener.onConnectionEnd()
                return null
            }
        }
    }
}
