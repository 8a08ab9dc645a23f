/*
 * Writes debug and verbose messages to Android's log under one fixed tag.
 */
package landador.core.utils

/**
 * Library logging through Android's log.
 */
object Log {
    private const val TAG = "landador.core"

    fun debug(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun verbose(message: String) {
        android.util.Log.v(TAG, message)
    }
}
