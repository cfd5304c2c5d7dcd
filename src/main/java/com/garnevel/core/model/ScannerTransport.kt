package com.garnevel.core.model

/** Voucher scan text takes precedence; otherwise the product scan text, if any. */
fun scannerTransportTextOrNull(raw: String?): String? = shoppingVoucherScanTextOrNull(raw) ?: productScanTextOrNull(raw)
