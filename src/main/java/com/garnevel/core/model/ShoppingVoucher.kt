package com.garnevel.core.model

// MARK: - ShoppingVoucher

// Recognises a shopping-voucher payload by its prefix: "SV1." or "SV-",
// compared case-insensitively. Returns the trimmed text, or null otherwise.
fun shoppingVoucherScanTextOrNull(raw: String?): String? {
    // Trim first so surrounding whitespace neither blocks the prefix match nor reaches the caller.
    val text = raw?.trim() ?: return null
    return if (text.startsWith("SV1.", ignoreCase = true) ||
        text.startsWith("SV-", ignoreCase = true)
    ) text else null
}

// True when any voucher channel, reference, code or amount is present on the payment.
val Payment.hasShoppingVoucherProvenance: Boolean
    get() = paymentChannel == PaymentChannel.ShoppingVoucher ||
        shoppingVoucherId != null ||
        shoppingVoucherCheckoutId != null ||
        !shoppingVoucherCode.isNullOrBlank() ||
        shoppingVoucherFaceValue.signum() != 0 ||
        shoppingVoucherUnusedValue.signum() != 0 ||
        shoppingVoucherCashChange.signum() != 0

// Rejects changes to a receipt that carries any shopping-voucher payment.
fun Receipt.requireShoppingVoucherMutable() {
    // One payment with any voucher trace blocks the whole receipt; require throws
    // IllegalArgumentException with this message.
    require(payments.none { it.hasShoppingVoucherProvenance }) {
        "ShoppingVoucherRefundRequiresSupervision"
    }
}
