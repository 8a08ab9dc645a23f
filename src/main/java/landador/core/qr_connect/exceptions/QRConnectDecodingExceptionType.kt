package landador.core.qr_connect.exceptions

/**
 * QRConnectDecodingExceptionType
 */
enum class QRConnectDecodingExceptionType {
    /**
     * Wrong string format
     */
    WrongDataFormat {
        // This text becomes the exception message, because QRConnectDecodingException passes
        // message() to Exception.
        override fun message(): String {
            return "Wrong data format"
        }
    },

    /**
     * Unsupported payload format
     */
    UnsupportedPayload {
        override fun message(): String {
            return "Unsupported data format"
        }
    },

    /**
     * Failed to derivate the key
     */
    KeyDerivationFailed {
        override fun message(): String {
            return "Failed to derivate the key"
        }
    },

    /**
     * Invalid encrypted payload
     */
    InvalidEncryptedData {
        override fun message(): String {
            return "Invalid encrypted data"
        }
    };

    /**
     * Returns a human-readable message based on the exception
     */
    abstract fun message(): String
}
