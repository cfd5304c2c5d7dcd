package com.garnevel.retail.lite.ui.refund

/** Default content type for refund list items: always null. */
object RefundItemNullContentType : Function1<RefundLineUi?, Any?> {
  override fun invoke(item: RefundLineUi?): Any? {
    // Null for every item, so rows are never told apart by type.
    return null
  }
}
