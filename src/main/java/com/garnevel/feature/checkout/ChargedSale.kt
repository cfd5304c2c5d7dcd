package com.garnevel.feature.checkout

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Ticket

/**
 * The result of a completed charge: the [ticket] and its [receipt].
 */
data class ChargedSale(val ticket: Ticket, val receipt: Receipt)
