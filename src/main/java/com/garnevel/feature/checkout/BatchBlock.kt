package com.garnevel.feature.checkout

/** Reason a batch is blocked, or [None]. */
enum class BatchBlock {
    /**
     * The only value that means the batch is usable.
     */
    None,
    Expired,
    Recalled,
    Quarantined,
    OutOfStock,
    NoExpiryRecorded,
}
