package com.garnevel.retail.lite.ui.checkout

import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.SaleRounding
import com.garnevel.feature.checkout.SaleRoundingResult
import com.garnevel.retail.lite.ui.pos.LiteTax

import java.math.BigDecimal

/** State of the tender screen. */
data class CheckoutUiState(
    val total: BigDecimal = BigDecimal.ZERO,
    val itemCount: Int = 0,
    /** Tender methods offered at checkout. */
    val methods: List<TenderMethod> = TenderMethods.compose(emptyList()),
    val methodIndex: Int = 0,
    val amountText: String = "",
    val busy: Boolean = false,
    val completed: Boolean = false,
    val receiptNo: String? = null,
    /** The completed sale's receipt. */
    val completedReceipt: Receipt? = null,
    val changeDue: BigDecimal = BigDecimal.ZERO,
    /** Organisation country, used for cash rounding. */
    val country: String? = null,
    /** Organisation money settings, passed to cash rounding. */
    val moneySettings: OrganizationMoneySettings =
        OrganizationMoneySettings(),
    /** Prepared app-sale handover order. */
    val appOrder: OrderRequest? = null,
    /** String resource id for a handover failure. */
    val handoverError: Int? = null,
    /** Tax total of the sale. */
    val taxTotal: BigDecimal = BigDecimal.ZERO,
) {
    /**
     * An out-of-range index falls back to the first method; methods must hold at least one entry.
     */
    val method: TenderMethod get() = methods.getOrElse(methodIndex) { methods.first() }
    /**
     * A blank or unparsable amount counts as zero, so cash cannot be confirmed until a valid
     * amount is typed.
     */
    val tendered: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /** Cash rounding for the current total, country and tender method. */
    val rounding: SaleRoundingResult
        get() = SaleRounding.forCheckout(total, country,
            activeTenderIsCash = method.kind == TenderMethod.Kind.Cash,
            splitMode = false, moneySettings = moneySettings)
    /** Paid-in-app tenders skip rounding. */
    private val noRounding get() = method.kind == TenderMethod.Kind.PaidInApp
    // The chargeable total, passed through LiteTax.toSen.
    val finalTotal: BigDecimal get() = LiteTax.toSen(
        if (noRounding) total else rounding.totalAfterRounding)
    /** Final total minus the pre-rounding total (negative = rounded down). */
    val roundingAdjustment: BigDecimal get() = finalTotal - total
    /**
     * Only cash gives change, floored at zero, so under-tendering shows 0 rather than a negative.
     * Example: 50 against 47.35 gives 2.65.
     */
    val change: BigDecimal get() =
        if (method.kind == TenderMethod.Kind.Cash) (tendered - finalTotal).max(BigDecimal.ZERO)
        else BigDecimal.ZERO
    val nothingToTender get() = finalTotal.signum() == 0
    /** A QR tender with neither a payload nor a stored image to show. */
    val missingMerchantQr get() =
        !nothingToTender && method.kind == TenderMethod.Kind.Qr &&
            method.qrPayload.isBlank() && method.qrImageStoreId.isBlank()
    /**
     * Cash must cover finalTotal, the rounded charge, not the raw total; other methods need no
     * amount typed, and a zero total confirms without any tender check.
     */
    val canConfirm get() = !busy && itemCount > 0 && (nothingToTender
        || (method.kind != TenderMethod.Kind.Cash || tendered >= finalTotal)) &&
        !missingMerchantQr
}
