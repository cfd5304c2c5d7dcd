package com.garnevel.service.lite.ui.checkout

import com.garnevel.core.model.Employee
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.SaleRounding
import com.garnevel.feature.checkout.SaleRoundingResult
import java.math.BigDecimal
import java.util.UUID

/**
 * The Lite checkout session. Cash uses the keypad and change due; QR needs a merchant code
 * or image; the total is rounded through the shared `SaleRounding.forCheckout` engine.
 */
data class CheckoutUiState(
    val total: BigDecimal = BigDecimal.ZERO,
    val bill: BigDecimal = total,
    val tipAmount: BigDecimal = BigDecimal.ZERO,
    val tipEmployeeId: UUID? = null,
    val tipProviders: List<Employee> = emptyList(),
    val itemCount: Int = 0,
    val methods: List<TenderMethod> = TenderMethods.compose(emptyList()),
    val methodIndex: Int = 0,
    /** Cash tendered, as editable text from the keypad ("" = nothing typed). */
    val amountText: String = "",
    val busy: Boolean = false,
    val completed: Boolean = false,
    val receiptNo: String? = null,
    val completedReceipt: Receipt? = null,
    val changeDue: BigDecimal = BigDecimal.ZERO,
    /** Org country; feeds the rounding. */
    val country: String? = null,
    /** Money settings passed to the rounding. */
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
    val nextVisit: NextVisit? = null,
    val followUpComplete: Boolean = true,
    val error: String? = null,
) {
    /**
     * An out-of-range methodIndex falls back to the first method, so methods must never be empty.
     */
    val method: TenderMethod get() = methods.getOrElse(methodIndex) { methods.first() }
    /**
     * Empty or unparsable keypad text counts as zero tendered.
     */
    val tendered: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /** Rounding of the total for the selected method. */
    val rounding: SaleRoundingResult
        get() = SaleRounding.forCheckout(
            totalBeforeRounding = total,
            country = country,
            activeTenderIsCash = method.kind == TenderMethod.Kind.Cash,
            splitMode = false,
            moneySettings = moneySettings,
        )

    /**
     * Each read reruns the rounding, and cash and non-cash can round the same total differently,
     * so these values follow the selected method.
     */
    val finalTotal: BigDecimal get() = rounding.totalAfterRounding
    val roundingAdjustment: BigDecimal get() = rounding.adjustment

    /** Change due — only meaningful for cash, measured against the rounded total. */
    val change: BigDecimal get() =
        if (method.kind == TenderMethod.Kind.Cash) (tendered - finalTotal).max(BigDecimal.ZERO)
        else BigDecimal.ZERO

    /** True when the rounded total is zero, so nothing is owed. */
    val nothingToTender: Boolean get() = finalTotal.signum() == 0

    /** A QR tender is selected while something is owed, but it has neither a payload nor
     * a stored image. */
    val missingMerchantQr: Boolean
        get() = !nothingToTender &&
            method.kind == TenderMethod.Kind.Qr &&
            method.qrPayload.isBlank() &&
            method.qrImageStoreId.isBlank()

    /**
     * Since && binds tighter than ||, a zero rounded total skips every tender check; otherwise
     * cash must cover the rounded total and a QR method needs a payload or image.
     */
    val canConfirm: Boolean
        get() = !busy && itemCount > 0 &&
            (nothingToTender ||
                (method.kind != TenderMethod.Kind.Cash || tendered >= finalTotal) &&
                !missingMerchantQr)
}
