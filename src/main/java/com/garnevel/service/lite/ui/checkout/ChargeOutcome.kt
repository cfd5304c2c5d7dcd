package com.garnevel.service.lite.ui.checkout

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Ticket
import com.garnevel.service.lite.di.AfterChargeOutcome

/**
 * Outcome of the charge, split so the caller can tell a true charge failure
 * from a successful charge whose post-charge follow-up may have partially
 * failed.
 */
sealed interface ChargeOutcome {
    /** The charge failed before the sale could be recorded. */
    data class Failed(val error: Throwable) : ChargeOutcome

    /** The sale was charged. Follow-up results are best-effort diagnostics. */
    data class Paid(
        val ticket: Ticket,
        val receipt: Receipt,
        val followUp: AfterChargeOutcome,
    ) : ChargeOutcome
}
