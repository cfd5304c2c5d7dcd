package com.garnevel.fullservice.lite.ui.checkout

import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.SaleRounding
import com.garnevel.feature.checkout.SaleRoundingResult
import java.math.BigDecimal

/**
 * Calculator-style tender screen state.
 *
 * [amountText] holds what the cashier has punched: digits plus at most one `.` with at
 * most two decimals. Values such as `"0"`, `"0.0"` or `"0.00"` are valid while typing;
 * [canConfirm] decides whether the tender is enough to confirm.
 */
data class CheckoutUiState(
    val total: BigDecimal = BigDecimal.ZERO,
    val itemCount: Int = 0,
    val methods: List<TenderMethod> = TenderMethods.compose(emptyList()),
    val methodIndex: Int = 0,
    /** The raw punched tender (see class doc), not a rounded figure. */
    val amountText: String = "",
    val busy: Boolean = false,
    /** Set once a sale is recorded. */
    val completed: Boolean = false,
    val receiptNo: String? = null,
    /** The finished receipt. */
    val completedReceipt: Receipt? = null,
    /** The order's call number, if any. */
    val callNo: String? = null,
    val changeDue: BigDecimal = BigDecimal.ZERO,
    /** The store country, used for rounding. */
    val country: String? = null,
    /** Organization money settings, used for rounding. */
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
) {
    /**
     * An out-of-range methodIndex falls back to the first method instead of throwing. first()
     * still throws on an empty list, so methods must hold at least one entry whenever this is
     * read.
     */
    val method: TenderMethod get() = methods.getOrElse(methodIndex) { methods.first() }

    /** The numeric tender, for the change math below. */
    val tendered: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO

    // Rounding depends on whether the chosen method is cash.
    val rounding: SaleRoundingResult
        get() = SaleRounding.forCheckout(
            total,
            country,
            activeTenderIsCash = method.kind == TenderMethod.Kind.Cash,
            splitMode = false,
            moneySettings = moneySettings,
        )
    /** The rounded due, which the tender must meet. */
    val finalTotal: BigDecimal get() = rounding.totalAfterRounding
    /** Difference between the rounded and the unrounded total. */
    val roundingAdjustment: BigDecimal get() = rounding.adjustment

    /** Change is a cash-only concept; other tenders settle to the exact amount. */
    val change: BigDecimal
        get() = if (method.kind == TenderMethod.Kind.Cash)
            /**
             * Change is measured against the rounded total, not the raw one, and is clamped at
             * zero so an underpayment never shows negative change. For example, 20.00 tendered on
             * a rounded 18.35 gives 1.65, and 10.00 tendered gives 0.
             */
            tendered.subtract(finalTotal).max(BigDecimal.ZERO) else BigDecimal.ZERO

    /** The rounded total is zero, so there is nothing to tender. */
    val nothingToTender: Boolean get() = finalTotal.signum() == 0

    /** A QR method is selected but it has neither a QR payload nor a QR image. */
    val missingMerchantQr: Boolean
        get() = !nothingToTender && method.kind == TenderMethod.Kind.Qr &&
            method.qrPayload.isBlank() && method.qrImageStoreId.isBlank()

    /** Confirm needs items and no work in flight; a cash tender must cover the rounded
     *  total unless nothing is due, and a QR method must have a QR set. */
    val canConfirm: Boolean
        get() = !busy && itemCount > 0 && (nothingToTender ||
            method.kind != TenderMethod.Kind.Cash || tendered >= finalTotal) && !missingMerchantQr
}
