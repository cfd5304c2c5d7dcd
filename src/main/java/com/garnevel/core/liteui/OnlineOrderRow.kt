package com.garnevel.core.liteui

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/** One row in the online orders list. */
data class OnlineOrderRow(
    val id: UUID,
    val channel: OnlineChannel,
    val title: String,
    val subtitle: String,
    val status: String,
    val tone: OnlineTone,
    val amount: BigDecimal,
    val finished: Boolean,
    val sortAt: OffsetDateTime? = null,
    val number: String = "",
    val customer: String = "",
    val delivery: Boolean = false,
    val notPaid: Boolean = false,
    val cancelled: Boolean = false,
    val phone: String = "",
    val items: List<String> = emptyList(),
    val chatUnread: Int = 0,
)
