package com.garnevel.core.model

/**
 * Trimmed product-side scan text, or null when it is empty, a shopping voucher scan text,
 * or an http/https URL.
 */
fun productScanTextOrNull(raw: String?): String? {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    // Checked on trimmed text, so padded voucher scans are rejected too.
    if (shoppingVoucherScanTextOrNull(t) != null) return null
    if (t.startsWith("http://", ignoreCase = true)) return null
    if (t.startsWith("https://", ignoreCase = true)) return null
    return t
}
