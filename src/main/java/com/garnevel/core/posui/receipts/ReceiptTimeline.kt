package com.garnevel.core.posui.receipts

import com.garnevel.core.model.Receipt

/**
 * Local and app-order receipts merged into one classified timeline. A local receipt whose number
 * matches an app-order receipt is **online** (not in-shop / takeaway).
 */
object ReceiptTimeline {
  fun kind(
    receipt: Receipt,
    fnb: Boolean,
    online: Boolean,
  ): ReceiptKind =
    when {
      // Online is checked first, so a matched receipt is Online even in F&B and even with takeaway
      // items.
      online -> ReceiptKind.Online
      !fnb -> ReceiptKind.InShop
      // In F&B, one takeaway item makes the whole receipt Takeaway; a receipt with no items falls
      // to DineIn.
      receipt.items.any { it.isTakeaway } -> ReceiptKind.Takeaway
      else -> ReceiptKind.DineIn
    }

  /**
   * Merges local + app-order receipts into one timeline, newest first (no filter applied).
   * @param receipts local receipts
   * @param appOrders app-order receipts
   * @param fnb whether the business is Food & Beverage (splits dine-in vs takeaway)
   */
  fun build(
    receipts: List<Receipt>,
    appOrders: List<AppOrderReceipt>,
    fnb: Boolean,
  ): List<ReceiptEntry> {
    // A local receipt is "online" when an app order shares its receipt number.
    val onlineNos = appOrders.mapNotNull { it.receiptNo?.trim()?.takeIf { n -> n.isNotEmpty() } }.toSet()
    // Both sides are trimmed, so numbers that differ only by surrounding spaces still match.
    val localNos = receipts.map { it.no.trim() }.toSet()
    val local = receipts.map { ReceiptEntry.Local(it, kind(it, fnb, it.no.trim() in onlineNos)) }
    // App orders with a null or blank receipt number always stay as app-only entries; repeated
    // order ids keep only the first.
    val appOnly =
      appOrders
        .distinctBy { it.orderId }
        .filterNot { it.receiptNo?.trim()?.let { n -> n.isNotEmpty() && n in localNos } == true }
        .map { ReceiptEntry.App(it) }
    // The sort is stable, so on equal times local entries stay ahead of app entries.
    return (local + appOnly).sortedByDescending { it.at }
  }

  /** The merged timeline narrowed to one [filter]. */
  fun visible(
    receipts: List<Receipt>,
    appOrders: List<AppOrderReceipt>,
    fnb: Boolean,
    filter: ReceiptFilter,
  ): List<ReceiptEntry> = build(receipts, appOrders, fnb).filter { filter.admits(it.kind) }
}
