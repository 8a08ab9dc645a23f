/*
 * Pairs the request kind being answered with its optional reply bytes.
 */
package landador.core.desktop_connect.model

data class Response(
    val request: Request.Kind,
    val data: ByteArray?,
)
