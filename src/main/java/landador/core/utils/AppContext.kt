package landador.core.utils

import android.content.Context

/**
 * The application context the Bluetooth classes use; the app sets it before starting them.
 */
var applicationContext: Context? = null
