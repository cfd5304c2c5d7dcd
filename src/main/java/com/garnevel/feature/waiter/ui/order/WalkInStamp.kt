package com.garnevel.feature.waiter.ui.order

/** Walk-in presentation restored from a persisted session: whether the session is a takeaway, and
 *  its call-no, if any. */
data class WalkInStamp(
    val isTakeaway: Boolean,
    val callNo: String?,
)
