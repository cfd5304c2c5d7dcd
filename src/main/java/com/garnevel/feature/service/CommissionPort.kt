package com.garnevel.feature.service

import com.garnevel.core.model.CommissionRecord
import java.util.UUID

/** The data port through which service commissions are loaded and saved. */
interface CommissionPort {
  /** Commissions already recorded for this ticket. */
  fun forTicket(ticketId: UUID): List<CommissionRecord>

  /** Saves one commission and returns the stored record. */
  fun save(record: CommissionRecord): CommissionRecord
}
