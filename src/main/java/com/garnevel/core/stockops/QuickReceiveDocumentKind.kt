package com.garnevel.core.stockops

/**
 * The kind of commercial document that was identified.
 *
 * Only [Invoice], [CashSale] and [DeliveryOrder] carry received stock.
 */
enum class QuickReceiveDocumentKind {
    Invoice,
    CashSale,
    DeliveryOrder,
    /**
     * Recognised by from(), yet isPurchase() is false for this and CreditNote.
     */
    Consignment,
    CreditNote,
    Other;

    /** True when the document carries received stock. */
    fun isPurchase(): Boolean =
        this == Invoice || this == CashSale || this == DeliveryOrder

    companion object {
        /** Matches the name case-insensitively; unknown or missing values fold into [Other]. */
        fun from(wire: String?): QuickReceiveDocumentKind {
            // Surrounding spaces are dropped, so " cashsale " maps to CashSale; null maps to
            // Other.
            val token = wire?.trim().orEmpty()
            return entries.firstOrNull { it.name.equals(token, ignoreCase = true) } ?: Other
        }
    }
}
