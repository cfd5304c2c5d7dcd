package com.garnevel.core.posui.receipts

import com.garnevel.core.model.Receipt
import java.time.Instant

/**
 * One row of the transaction ledger — a receipt issued on this device, or an order
 * received from the online ordering app.
 */
sealed interface ReceiptEntry {

    /** Stable identity for keying a LazyColumn. App rows are prefixed so they cannot clash
     *  with receipt ids. */
    val key: String

    /** Event time — the sort key. Null when an app order carries no time. */
    val at: Instant?

    val kind: ReceiptKind

    /** A receipt issued here. */
    data class Local(val receipt: Receipt, override val kind: ReceiptKind) : ReceiptEntry {
        override val key: String get() = receipt.receiptId.toString()
        /**
         * Never null here, unlike an app order's time.
         */
        override val at: Instant get() = receipt.timestamp.toInstant()
    }

    /** An order received from the online ordering app. */
    data class App(val row: AppOrderReceipt) : ReceiptEntry {
        override val key: String get() = "app-${row.orderId}"
        /**
         * Null when the app order carries no time, so anything sorting by this must place null
         * entries.
         */
        override val at: Instant? get() = row.at?.toInstant()
        /**
         * App orders are always Online, whatever their fulfilment.
         */
        override val kind: ReceiptKind get() = ReceiptKind.Online
    }
}
