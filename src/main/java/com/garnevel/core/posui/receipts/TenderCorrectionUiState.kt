package com.garnevel.core.posui.receipts

import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.TenderCorrection
import java.math.BigDecimal
import java.util.UUID

/**
 * The whole tender-correction dialog state in one place. [entries] and
 * [canConfirm] encode the split-vs-single rules.
 */
data class TenderCorrectionUiState(
    /** The receipt under correction, or null when there is none. */
    val receipt: Receipt? = null,
    val stage: TenderCorrectionStage = TenderCorrectionStage.Pin,
    val pinError: Boolean = false,
    val supervisorName: String = "",
    val paymentTypes: List<PaymentType> = emptyList(),
    /** The receipt's live (uncorrected) tender. */
    val live: List<Payment> = emptyList(),
    val splitMode: Boolean = false,
    /** Selected tender type for the single route. */
    val selectedTypeId: UUID? = null,
    val splitEntries: List<TenderCorrection.Entry> = emptyList(),
    val splitAmount: BigDecimal = BigDecimal.ZERO,
    val reason: String = "",
    val saving: Boolean = false,
    val error: TenderCorrectionError? = null,
) {
    /** The split entries in split mode, otherwise the single entry (or empty when there is none). */
    val entries: List<TenderCorrection.Entry>
        get() {
            // Outside split mode the stored splitEntries are ignored, not cleared, so switching
            // splitMode back brings them back unchanged.
            if (!splitMode) {
                val single = singleEntry()
                if (single != null) return listOf(single)
                return emptyList()
            }
            return splitEntries
        }

    /** What the split entries still have to cover of the receipt total. */
    val splitRemaining: BigDecimal
        get() = TenderCorrection.splitRemaining(receipt?.totalAfterTax ?: BigDecimal.ZERO, splitEntries)

    /**
     * Confirm stays off while saving, with a blank reason, or when the entries fail
     * TenderCorrection.addsUp; a missing receipt is checked against a zero total.
     */
    val canConfirm: Boolean
        get() = !saving &&
            reason.isNotBlank() &&
            TenderCorrection.addsUp(receipt?.totalAfterTax ?: BigDecimal.ZERO, entries)

    /** Single route builds one entry for the selected tender type, or null
     *  while there is no receipt or no matching tender type is selected. */
    private fun singleEntry(): TenderCorrection.Entry? {
        val currentReceipt = receipt ?: return null
        // If several payment types share the selected id, the first one wins.
        val tender = paymentTypes.firstOrNull { it.paymentTypeId == selectedTypeId } ?: return null
        // The single route always puts the whole receipt total on one tender.
        return tender.toEntry(currentReceipt.totalAfterTax)
    }
}
