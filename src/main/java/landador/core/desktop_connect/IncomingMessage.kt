package landador.core.desktop_connect

import landador.core.desktop_connect.model.Message
import landador.core.desktop_connect.model.Request
import landador.core.desktop_connect.model.Response
import landador.core.utils.ushr

import kotlin.ExperimentalStdlibApi
import kotlin.experimental.and

/**
 * Reassembles one message from its frames. Once complete, it cannot be reset, so each message
 * needs a new instance.
 */
class IncomingMessage {
    private var kind: Message.Kind? = null
    private var requestKind: Request.Kind? = null
    private var expectedFrames: Int? = null
    private var buffer = ByteArray(0)
    private var frameIndex = 0
    private var complete = false

    // The first frame starts with a header: the top bit of byte 0 is the message kind,
    // its low 7 bits the request kind, and byte 1 the number of frames.
    @ExperimentalStdlibApi
    fun append(frame: ByteArray){
        System.out.print("frame")
        System.out.print(frame)
        // Any frame after completion is rejected.
        if(complete) throw IllegalArgumentException("") // message already completed
        if(buffer.isEmpty()) {
            if(frame.size < Message.headerLength) throw IllegalArgumentException("") // unexpected frame size
            // Shifting right by 7 and masking with 1 yields the top bit, e.g. 0x83 gives 1, while
            // the low 7 bits give 0x03.
            kind = Message.Kind.from(ushr(frame[0], 7).and(1))
                ?: throw IllegalArgumentException("") // invalid message kind
            // An unknown request kind throws NoSuchElementException (Request.Kind.from).
            requestKind = Request.Kind.from(frame[0].and(0x7F).toInt())
            if(kind == null) throw IllegalArgumentException("")
            // Bytes are signed, so counts of 128 and above read as negative and are rejected here.
            if(frame[1] < 1) throw IllegalArgumentException("") // invalid frame count
            expectedFrames = frame[1].toInt()
            // Header bytes are dropped, so buffer holds only payload.
            buffer += frame.copyOfRange(Message.headerLength, frame.size)
        }else{
            buffer += frame
        }
        // frameIndex is zero-based; with 3 expected frames, the third append sets complete.
        complete = expectedFrames?.minus(1) == frameIndex
        if(!complete) frameIndex += 1
    }

    fun getRequest(): Request? {
        val requestMessage = Message(kind = kind ?: return null, request = requestKind ?: return null, data = buffer)
        return if(requestMessage.kind == Message.Kind.Request) Request(kind = requestMessage.request, data = requestMessage.data) else null
    }

    fun getResponse(): Response? {
        val responseMessage = Message(kind = kind ?: return null, request = requestKind ?: return null, data = buffer)
        return if(responseMessage.kind == Message.Kind.Response) Response(request = responseMessage.request, data = responseMessage.data) else null
    }

    fun isComplete(): Boolean { return complete }
}
