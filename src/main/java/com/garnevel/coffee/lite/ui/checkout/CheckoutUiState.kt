package com.garnevel.coffee.lite.ui.checkout

import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.SaleRounding
import com.garnevel.feature.checkout.SaleRoundingResult
import java.math.BigDecimal

/** Checkout UI state for the coffee-lite screen. */
data class CheckoutUiState(
    val total: BigDecimal = BigDecimal.ZERO,
    val itemCount: Int = 0,
    val methods: List<TenderMethod> = TenderMethods.compose(emptyList()),
    val methodIndex: Int = 0,
    /** Cash tendered as typed on the number pad. */
    val amountText: String = "",
    val busy: Boolean = false,
    val completed: Boolean = false,
    val receiptNo: String? = null,
    val completedReceipt: Receipt? = null,
    val callNo: String? = null,
    val changeDue: BigDecimal = BigDecimal.ZERO,
    val country: String? = null,
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
) {
    /**
     * An out-of-range index falls back to the first method, so methods must never be empty.
     */
    val method: TenderMethod get() = methods.getOrElse(methodIndex) { methods.first() }
    /**
     * Empty or unparseable text counts as zero.
     */
    val tendered: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
    /**
     * Rounding depends on whether the chosen tender is cash, so switching methods can change
     * finalTotal.
     */
    val rounding: SaleRoundingResult
        get() = SaleRounding.forCheckout(
            total,
            country,
            activeTenderIsCash = method.kind == TenderMethod.Kind.Cash,
            splitMode = false,
            moneySettings = moneySettings,
        )
    val finalTotal: BigDecimal get() = rounding.totalAfterRounding
    val roundingAdjustment: BigDecimal get() = rounding.adjustment
    /** Change owed on a cash tender; never negative, zero for other tenders. */
    val change: BigDecimal
        get() = if (method.kind == TenderMethod.Kind.Cash) {
            // Change is measured against the rounded total. For example, 20 tendered against 17.50
            // gives 2.50, and a short tender clamps to zero.
            tendered.subtract(finalTotal).max(BigDecimal.ZERO)
        } else {
            BigDecimal.ZERO
        }
    val nothingToTender: Boolean get() = finalTotal.signum() == 0
    /** True when a QR tender has neither a payload nor a stored image to show the customer. */
    val missingMerchantQr: Boolean
        get() = !nothingToTender && method.kind == TenderMethod.Kind.Qr &&
                method.qrPayload.isBlank() && method.qrImageStoreId.isBlank()
    /**
     * Cash must cover the rounded total, not the raw one. Other tenders skip the amount check, and
     * a zero total needs no tender.
     */
    val canConfirm: Boolean get() = !busy && itemCount > 0 &&
            (nothingToTender ||
                (method.kind != TenderMethod.Kind.Cash || tendered >= finalTotal)) &&
            !missingMerchantQr
}
