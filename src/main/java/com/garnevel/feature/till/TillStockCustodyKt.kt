/*
 * Classifies ticket statuses by whether their sales deplete till stock.
 */
@file:JvmName("TillStockCustodyKt")

package com.garnevel.feature.till

import com.garnevel.core.model.TicketStatus

/**
 * True only for Completed, Charged and Split.
 */
internal val TicketStatus.removesTillStock: Boolean
    get() = this == TicketStatus.Completed || this == TicketStatus.Charged || this == TicketStatus.Split
