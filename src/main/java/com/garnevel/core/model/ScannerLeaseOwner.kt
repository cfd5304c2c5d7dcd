package com.garnevel.core.model

/** Kepemilikan transport tunggal: generasi lease basi tak boleh menimpa owner yang kini aktif. */
class ScannerLeaseOwner {
    private var generation: Long = 0L
    private var callback: ((String) -> Unit)? = null

    val active: Boolean get() = callback != null

    fun acquire(onScan: (String) -> Unit): Long {
        generation += 1L
        callback = onScan
        return generation
    }

    /**
     * A lease replaced by a later acquire returns false and keeps the current callback.
     */
    fun release(lease: Long): Boolean {
        if (lease != generation) return false
        callback = null
        return true
    }

    fun dispatch(raw: String?) {
        // Unreadable scan text is dropped silently.
        val normalized = scannerTransportTextOrNull(raw) ?: return
        callback?.invoke(normalized)
    }
}
