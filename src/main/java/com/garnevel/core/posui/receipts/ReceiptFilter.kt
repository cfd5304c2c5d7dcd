package com.garnevel.core.posui.receipts

/**
 * Which entries the transaction ledger shows.
 */
enum class ReceiptFilter {
    All,
    DineIn,
    Takeaway,
    InShop,
    Online,
    ;

    /**
     * All admits every kind. Each other filter admits only the kind of the same name.
     */
    fun admits(kind: ReceiptKind): Boolean = when (this) {
        All -> true
        DineIn -> kind == ReceiptKind.DineIn
        Takeaway -> kind == ReceiptKind.Takeaway
        InShop -> kind == ReceiptKind.InShop
        Online -> kind == ReceiptKind.Online
    }

    /**
     * InShop is never offered to F&B branches, and DineIn and Takeaway are never offered to other
     * branches.
     */
    companion object {
        /**
         * The chips a branch may filter by:
         *
         *  - F&B: All / Dine in / Takeaway / Online.
         *  - Otherwise: All / In-shop / Online.
         */
        fun chips(fnb: Boolean): List<ReceiptFilter> =
            if (fnb) listOf(All, DineIn, Takeaway, Online)
            else listOf(All, InShop, Online)
    }
}
