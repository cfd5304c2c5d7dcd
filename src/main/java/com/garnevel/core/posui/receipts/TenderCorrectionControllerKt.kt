@file:JvmName("TenderCorrectionControllerKt")

package com.garnevel.core.posui.receipts

import com.garnevel.core.model.PaymentType
import com.garnevel.feature.checkout.TenderCorrection
import java.math.BigDecimal
import java.util.UUID

/**
 * Build the cashier approver for a correction. Returns null if the approver identity isn't usable
 * (blank name or the nil UUID).
 */
internal fun cashierApprover(cashierId: UUID, cashierName: String?): CorrectionApprover? {
  // A whitespace-only name counts as missing; the trimmed name is what the approver keeps.
  val name = cashierName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
  // Both checks must pass; there is never a partial approver with only a name or only an id.
  val id = cashierId.takeIf { it != UUID(0, 0) } ?: return null
  return CorrectionApprover(employeeId = id, name = name)
}

/** The [TenderCorrection.Entry] form of a tender-type leg. */
internal fun PaymentType.toEntry(amount: BigDecimal) =
  TenderCorrection.Entry(paymentTypeId, name, code, paymentChannel, amount)

/** Setting key that allows a cashier to change a sale's payment. */
const val SETTING_CHANGE_PAYMENT_ALLOW_CASHIER = "pos.change-payment.allow-cashier"
