package landador.core.qr_connect.exceptions

/**
 * QRConnectDecodingException
 */
class QRConnectDecodingException(type: QRConnectDecodingExceptionType): Exception(type.message())
