package com.garnevel.core.fnbui.onlineprint

/**
 * The merchant's online-order auto-print switches, stored in local prefs. Both default ON.
 */
class OnlinePrintSettings(private val kv: PrintKeyValue) {
    /** Cache-on-write: seeded from disk once at construction, written through on every change. */
    @Volatile
    private var cached: Boolean = kv.getBoolean(KEY_ENABLED, default = true)
    val enabled: Boolean get() = cached
    /**
     * The cache is updated before the store write, so reads through this instance see the new
     * value at once. Other instances keep the value they were seeded with.
     */
    fun setEnabled(value: Boolean) {
        cached = value
        kv.putBoolean(KEY_ENABLED, value)
    }

    /**
     * Companion switch to [enabled]: whether an online order that reaches "Ready" also gets its
     * delivery chit. Same cache-on-write handling as [enabled].
     */
    @Volatile
    private var chitCached: Boolean = kv.getBoolean(KEY_CHIT_WHEN_READY, default = true)
    val deliveryChitWhenReady: Boolean get() = chitCached
    fun setDeliveryChitWhenReady(value: Boolean) {
        chitCached = value
        kv.putBoolean(KEY_CHIT_WHEN_READY, value)
    }

    private companion object {
        const val KEY_ENABLED = "autoPrintEnabled"
        const val KEY_CHIT_WHEN_READY = "autoPrintDeliveryChit"
    }
}
