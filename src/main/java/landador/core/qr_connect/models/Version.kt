package landador.core.qr_connect.models

/**
 * Version
 */
enum class Version {
    /**
     * Matched by name against the payload's first field, so the case must be exact.
     */
    v0,
}
