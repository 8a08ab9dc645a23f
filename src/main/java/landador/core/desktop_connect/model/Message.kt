/*
 * Describes one message: whether it is a request or a response, which request kind it concerns,
 * and its optional payload bytes.
 */
package landador.core.desktop_connect.model

data class Message(
    val kind: Kind,
    val request: Request.Kind,
    val data: ByteArray?,
) {
    enum class Kind(val raw: Int) {
        Request(0),
        Response(1);

        companion object {
            /**
             * Throws NoSuchElementException if no kind has this raw value.
             */
            fun from(raw: Int): Kind {
                return Kind.values().first { it.raw == raw }
            }
        }
    }

    companion object {
        val frameSize = 20
        val headerLength = 2
    }
}
