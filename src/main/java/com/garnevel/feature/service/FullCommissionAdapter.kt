/*
 * Wraps a CommissionCoordinator built over StoreCommissionPort(records) so that commission
 * previews and record creation run inside withContext on the supplied IO dispatcher. The id and
 * date suppliers are handed to the coordinator unchanged. The same records store backs both the
 * coordinator's port and the direct per-ticket lookup. The PostChargeRequest overload unpacks the
 * request into the explicit create call.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.CommissionRecordStore
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.Ticket
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Commission preview and recording, run on the IO dispatcher. */
class FullCommissionAdapter(
  private val records: CommissionRecordStore,
  private val ioDispatcher: CoroutineDispatcher,
  newId: () -> UUID,
  today: () -> LocalDate,
) : FullCommissionActions {
  /**
   * Built once per adapter, so every preview and create call goes through the same coordinator and
   * the same records store.
   */
  private val coordinator = CommissionCoordinator(
    port = StoreCommissionPort(records),
    newId = newId,
    today = today,
  )

  suspend fun preview(line: LineItem, rules: List<CommissionRule>): BigDecimal =
    withContext(ioDispatcher) { coordinator.preview(line, rules) }

  suspend fun previewTotal(lines: List<LineItem>, rules: List<CommissionRule>): BigDecimal =
    withContext(ioDispatcher) { coordinator.previewTotal(lines, rules) }

  suspend fun create(
    ticket: Ticket,
    appointmentId: UUID?,
    rules: List<CommissionRule>,
    receiptNo: String? = null,
  ): CommissionCreationResult =
    withContext(ioDispatcher) { coordinator.create(ticket, appointmentId, rules, receiptNo) }

  /**
   * The appointment id is null when the request has no appointment, and the receipt number is
   * forwarded as given.
   */
  override suspend fun create(request: PostChargeRequest): CommissionCreationResult =
    create(
      ticket = request.ticket,
      appointmentId = request.appointment?.serviceAppointmentId,
      rules = request.commissionRules,
      receiptNo = request.receiptNo,
    )

  /**
   * Reads stored records straight from the store, without going through the coordinator.
   */
  suspend fun forTicket(ticketId: UUID): List<CommissionRecord> =
    withContext(ioDispatcher) { records.forTicket(ticketId) }
}
