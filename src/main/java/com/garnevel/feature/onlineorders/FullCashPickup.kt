/*
 * Decides whether an online pickup order is paid in cash at handover, and derives UI choices from
 * that: which Accept label to show, whether to show pay-at-pickup, and whether completing the
 * order should go through handover instead. isCashPickup is the gate that the other checks build
 * on. Cash arithmetic is passed to LiteFnbOrderLogic together with a country code that countryOf
 * maps from a currency symbol.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.R
import com.garnevel.core.fnbui.liteorders.LiteFnbOrderLogic
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.math.BigDecimal

/**
 * Rules for full-POS pickup orders that are paid in cash at handover.
 */
object FullCashPickup {

    const val NO_SHOW_CODE = "NoShow"

    private const val THAI_BAHT = "\u0e3f"

    val HANDOVER_STATUSES: Set<OrderRequestStatus> = setOf(
        OrderRequestStatus.Accepted,
        OrderRequestStatus.Preparing,
        OrderRequestStatus.ReadyForPickup,
    )

    private val CASH_METHODS: Set<String> = setOf("Cash", "COD", "CashOnDelivery")
    private val SETTLED: Set<String> = setOf("Verified", "Refunded")

    fun isCashPickup(order: OrderRequest): Boolean {
        // Only plain pickups qualify: delivery, third-party platform, table and self-service
        // orders are all excluded before payment is looked at.
        if (order.method != DeliveryOptions.PickUp || order.isDelivery) return false
        if (!order.externalPlatform.isNullOrBlank()) return false
        if (!order.tableNumber.isNullOrBlank() || order.channel == OrderChannel.SelfService) return false
        // The payment method must match one of the set exactly, with the same case. Any payment
        // status other than Verified or Refunded counts as still owing cash.
        return order.paymentMethod in CASH_METHODS && order.paymentStatus !in SETTLED
    }

    /** True when a cash pickup is in one of the handover statuses. */
    fun collectsAtHandover(order: OrderRequest): Boolean =
        isCashPickup(order) && order.status in HANDOVER_STATUSES

    /** True for a cash pickup that is pending or in one of the handover statuses. */
    fun showsPayAtPickup(order: OrderRequest): Boolean {
        if (!isCashPickup(order)) return false
        return order.status == OrderRequestStatus.Pending || order.status in HANDOVER_STATUSES
    }

    /** True when moving this order to [OrderRequestStatus.Completed] should go through handover instead. */
    fun handoverInsteadOf(order: OrderRequest, to: OrderRequestStatus): Boolean =
        to == OrderRequestStatus.Completed && collectsAtHandover(order)

    /**
     * The caller's chosen wording applies only while a cash pickup is still pending; once it is
     * accepted, and for every other order, Plain is returned.
     */
    fun acceptWord(counter: CashPickupAccept, order: OrderRequest): CashPickupAccept =
        if (order.status == OrderRequestStatus.Pending && isCashPickup(order)) counter else CashPickupAccept.Plain

    fun acceptLabel(counter: CashPickupAccept, order: OrderRequest, plain: Int): Int =
        when (acceptWord(counter, order)) {
            CashPickupAccept.Cook -> R.string.lao_accept_and_cook
            CashPickupAccept.Make -> R.string.lao_accept_and_make
            CashPickupAccept.Plain -> plain
        }

    fun cashDue(order: OrderRequest, country: String?): BigDecimal =
        LiteFnbOrderLogic.cashDue(order.grandTotal, country)

    fun nextNotes(due: BigDecimal, country: String?): List<BigDecimal> =
        LiteFnbOrderLogic.nextNotes(due, country)

    fun change(due: BigDecimal, given: BigDecimal): BigDecimal =
        LiteFnbOrderLogic.change(due, given)

    /**
     * The trimmed symbol must match exactly. An unknown symbol gives null, and that null is passed
     * on as the country.
     */
    fun countryOf(currencySymbol: String): String? =
        when (currencySymbol.trim()) {
            THAI_BAHT -> "TH"
            "RM" -> "MY"
            "S\$" -> "SG"
            "B\$" -> "BN"
            else -> null
        }

    /**
     * Example: " Jo Smith " gives "Jo", and a name with no space gives the whole trimmed name. The
     * fallback only takes effect when the trimmed name is blank.
     */
    fun firstName(order: OrderRequest): String =
        order.customerName.trim().substringBefore(' ').ifBlank { order.customerName.trim() }
}
