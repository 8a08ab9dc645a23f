/*
 * Models an incoming request as a kind, identified by an integer code, plus optional raw payload
 * bytes.
 */
package landador.core.desktop_connect.model

data class Request(
    val kind: Kind,
    val data: ByteArray?,
) {
    enum class Kind(val identifier: Int) {
        GetAPIAuthenticationToken(0x01),
        GetPlaceIdentifier(0x02),
        GetSSID(0x03),
        GetPSK(0x04),
        SetAPConnectionStatus(0x05);

        companion object {
            /**
             * Throws NoSuchElementException for a code with no kind, such as 0x06.
             */
            fun from(identifier: Int): Kind {
                return Kind.values().first { it.identifier == identifier }
            }
        }
    }
}
