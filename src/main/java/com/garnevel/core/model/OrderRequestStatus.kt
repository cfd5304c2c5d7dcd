/*
 * Lists order request states with distinct cs codes.
 */
package com.garnevel.core.model

enum class OrderRequestStatus(override val cs: Int) : CsEnum {
    Pending(0),
    Accepted(1),
    Preparing(2),
    ReadyForPickup(3),
    OutForDelivery(4),
    Delivered(5),
    Rejected(6),
    Completed(7),
    Cancelled(8),
    /**
     * Codes run 0 to 9 with no gaps.
     */
    FeeChangeAwaitingCustomer(9),
}
