/*
 * Immutable checkout screen state whose derived properties turn the keypad text, chosen tender and
 * sale rounding into the payable total, change and confirm gate; every derived value is recomputed
 * on each read.
 */
package com.garnevel.mixedrice.lite.ui.checkout

import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.SaleRounding
import com.garnevel.feature.checkout.SaleRoundingResult
import java.math.BigDecimal

data class CheckoutUiState(
    val total: BigDecimal = BigDecimal.ZERO,
    val itemCount: Int = 0,
    val methods: List<TenderMethod> = TenderMethods.compose(emptyList()),
    val methodIndex: Int = 0,
    val amountText: String = "",              // keypad buffer for cash tendered
    val busy: Boolean = false,
    val completed: Boolean = false,
    val receiptNo: String? = null,
    val completedReceipt: Receipt? = null,
    val callNo: String? = null,
    val changeDue: BigDecimal = BigDecimal.ZERO,
    val country: String? = null,
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings()
) {
    /**
     * Falls back to the first entry when methodIndex is out of range, for example after the method
     * list has been replaced.
     */
    val method: TenderMethod get() = methods.getOrElse(methodIndex) { methods.first() }
    /**
     * An empty or unparsable buffer counts as zero.
     */
    val tendered: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * Whether the active tender is cash feeds the rounding, so switching method may change
     * finalTotal.
     */
    val rounding: SaleRoundingResult
        get() = SaleRounding.forCheckout(
            totalBeforeRounding = total,
            country = country,
            activeTenderIsCash = method.kind == TenderMethod.Kind.Cash,
            splitMode = false,
            moneySettings = moneySettings
        )

    val finalTotal: BigDecimal get() = rounding.totalAfterRounding
    val roundingAdjustment: BigDecimal get() = rounding.adjustment
    /**
     * For example, cash 30 against 23.40 gives 6.60; underpayment clamps to zero, and non-cash
     * tenders give no change.
     */
    val change: BigDecimal get() =
        if (method.kind == TenderMethod.Kind.Cash) (tendered - finalTotal).max(BigDecimal.ZERO)
        else BigDecimal.ZERO
    /**
     * Cash needs enough tendered unless nothing is owed; other tenders need no typed amount.
     */
    val canConfirm: Boolean get() = !busy && itemCount > 0 &&
        (finalTotal.signum() == 0 || method.kind != TenderMethod.Kind.Cash || tendered >= finalTotal) &&
        !missingMerchantQr

    val nothingToTender: Boolean
        get() = finalTotal.signum() == 0
    val missingMerchantQr: Boolean
        get() = !nothingToTender && method.kind == TenderMethod.Kind.Qr &&
            method.qrPayload.isBlank() && method.qrImageStoreId.isBlank()
}
