package com.garnevel.core.stockops

/** Settlement buckets with their wire values. */
enum class SettlementBucket(val wire: String) { Due("due"), Paid("paid") }
