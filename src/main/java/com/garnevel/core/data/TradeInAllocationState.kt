/*
 * Lists the eight states a TradeInAllocationRecord can hold.
 */
package com.garnevel.core.data

enum class TradeInAllocationState {
    Unallocated,
    Bound,
    Held,
    Committed,
    Accepted,
    PaidOut,
    Voided,
    Orphan,
}
