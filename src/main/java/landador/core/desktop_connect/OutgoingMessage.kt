/*
 * Serializes a request or response into frames. The header holds a byte with the message kind in
 * its top bit and the request identifier in its low bits, then a frame-count byte, then the
 * content. getFrames cuts that byte array into chunks of Message.frameSize, with only the last
 * chunk possibly shorter. Null content gives a header-only message.
 */
package landador.core.desktop_connect

import landador.core.desktop_connect.model.Message
import landador.core.desktop_connect.model.Request
import landador.core.desktop_connect.model.Response
import landador.core.utils.shl

import kotlin.ExperimentalMultiplatform
import kotlin.ExperimentalStdlibApi
import kotlin.experimental.or
import kotlin.math.ceil

@ExperimentalMultiplatform
@ExperimentalStdlibApi
class OutgoingMessage(kind: Message.Kind, request: Request.Kind, content: ByteArray?) {
    private var offset = 0
    private val bytes: ByteArray
    private val totalLength: Int

    init {
        val data = content ?: ByteArray(0)
        totalLength = Message.headerLength + data.size
        val framesCount = ceil(totalLength.toFloat() / Message.frameSize).toInt()
        // The frame count must fit in the single count byte of the header, so 127 frames or more
        // is rejected.
        if(framesCount >= Byte.MAX_VALUE.toInt()) throw IllegalArgumentException("framesCount must be less than UInt8.max")
        bytes = byteArrayOf((shl(kind.raw.toByte(), 7).or(request.identifier.toByte())), framesCount.toByte()) + data
    }

    constructor(request: Request): this(Message.Kind.Request, request.kind, request.data)

    constructor(response: Response): this(Message.Kind.Response, response.request, response.data)

    /**
     * Moves offset forward as it goes, so only the first call returns frames and later calls
     * return an empty list. For example, 45 total bytes with a frame size of 20 yields frames of
     * 20, 20 and 5 bytes.
     */
    fun getFrames(): MutableList<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        while(offset != totalLength) {
            val startIndex = offset
            var length = totalLength - startIndex
            if(length >= Message.frameSize) length = Message.frameSize
            val endIndex = startIndex + length - 1

            if(endIndex < totalLength){
                offset += length
                frames += bytes.copyOfRange(startIndex, endIndex + 1)
            }
        }
        return frames
    }
}
