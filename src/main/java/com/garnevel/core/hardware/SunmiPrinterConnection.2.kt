package com.garnevel.core.hardware

/**
 * Picks which print service to bind to on a Sunmi device. Only enabled
 * candidates are considered; the `woyou.aidlservice.jiuiv5` package is
 * preferred when present, else the first enabled one is used.
 */
fun chooseSunmiPrintService(
    isSunmiDevice: Boolean,
    candidates: List<SunmiPrintService>,
): SunmiPrintService? {
    if (!isSunmiDevice) return null
    val enabled = candidates.filter { it.enabled }
    // Filtering first means a disabled jiuiv5 entry is skipped; no enabled candidates yields null.
    return enabled.firstOrNull { it.packageName == "woyou.aidlservice.jiuiv5" }
        ?: enabled.firstOrNull()
}
