package com.garnevel.qsr.lite.ui.checkout

import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.SaleRounding
import com.garnevel.feature.checkout.SaleRoundingResult
import java.math.BigDecimal

/**
 * State for the checkout sheet: which tender method is picked, the amount
 * tendered, and whether a payment is in-flight / finished. [busy] + [failed]
 * mark a payment in progress or failed; [completed] a finished sale;
 * [receiptNo] is the newly-created sale number.
 */
data class CheckoutUiState(
    val total: BigDecimal = BigDecimal.ZERO,
    val itemCount: Int = 0,
    val methods: List<TenderMethod> = TenderMethods.compose(emptyList()),
    val methodIndex: Int = 0,
    val amountText: String = "",
    val busy: Boolean = false,
    val failed: Boolean = false,
    val completed: Boolean = false,
    val receiptNo: String? = null,
    /** The receipt of the completed sale. */
    val completedReceipt: com.garnevel.core.model.Receipt? = null,
    /** The queue call number of the completed sale. */
    val callNo: String? = null,
    val changeDue: BigDecimal = BigDecimal.ZERO,
    /** The organization's country, used for cash rounding. */
    val country: String? = null,
    /** The organization's money settings, used for cash rounding. */
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
) {
    /**
     * An out-of-range methodIndex falls back to the first method; an empty methods list would make
     * first() throw here.
     */
    val method: TenderMethod get() = methods.getOrElse(methodIndex) { methods.first() }
    /**
     * Blank or unparseable text counts as zero tendered, so an empty field reads as no cash given
     * rather than failing.
     */
    val tendered: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
    /** Cash-rounding preview for the selected method. */
    val rounding: SaleRoundingResult
        get() =
            SaleRounding.forCheckout(
                total,
                country,
                activeTenderIsCash = method.kind == TenderMethod.Kind.Cash,
                splitMode = false,
                moneySettings = moneySettings,
            )

    /** The amount actually charged (total + any rounding adjustment). */
    val finalTotal: BigDecimal get() = rounding.totalAfterRounding

    /** The rounding adjustment applied to the total. */
    val roundingAdjustment: BigDecimal get() = rounding.adjustment

    /** Cash given back = tendered − rounded total, never negative; zero for non-cash. */
    val change: BigDecimal
        get() =
            if (method.kind == TenderMethod.Kind.Cash) {
                (tendered - finalTotal).max(BigDecimal.ZERO)
            } else {
                // Non-cash tenders never produce change, even if amountText holds more than the
                // total.
                BigDecimal.ZERO
            }

    /** True when the rounded total is zero, so there is nothing to pay. */
    val nothingToTender: Boolean get() = finalTotal.signum() == 0

    /**
     * True when QR is selected yet no merchant QR is on file — there's nothing
     * for the customer to scan, so the sale can't be completed.
     */
    val missingMerchantQr: Boolean
        get() = !nothingToTender &&
            method.kind == TenderMethod.Kind.Qr &&
            method.qrPayload.isBlank() && method.qrImageStoreId.isBlank()

    /**
     * Cash must cover the rounded finalTotal, not the raw total. A zero rounded total skips the
     * tender check. A QR method with no payload or image always blocks confirmation, except when
     * nothing is due.
     */
    val canConfirm: Boolean
        get() =
            !busy && !completed && itemCount > 0 &&
                (nothingToTender || method.kind != TenderMethod.Kind.Cash || tendered >= finalTotal) &&
                !missingMerchantQr
}
