/*
 * Maps an OrderRequest to the labels an online-order card shows. Functions marked @StringRes
 * return resource ids and work outside composition, while the @Composable ones resolve text with
 * stringResource and read currency settings from composition locals. The order-level status and
 * payment helpers check a flag first, then fall back to a plain mapping.
 */
package com.garnevel.feature.onlineorders

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.math.BigDecimal

/**
 * True when any of the three flags holds, so a cash-on-delivery order alone is enough to show the
 * panel.
 */
val OrderRequest.showsPaymentPanel: Boolean
    get() = isKhaiDelivery || isTransfer || isCashOnDelivery

/** Waiting for the customer takes precedence over the order's status. */
@StringRes
fun onlineOrderStatusLabel(order: OrderRequest): Int =
    if (order.waitingForCustomer) {
        // This id comes from the core fnbui module's R, not this feature's R.
        com.garnevel.core.fnbui.R.string.kd_waiting_for_customer
    } else {
        onlineOrderStatusLabel(order.status)
    }

/**
 * The when has no else, so the compiler needs a branch for every status, and a new status will not
 * build until it is mapped here.
 */
@StringRes
fun onlineOrderStatusLabel(status: OrderRequestStatus): Int = when (status) {
    OrderRequestStatus.Pending -> R.string.onl_status_pending
    // Uses the Pending label, so both statuses read the same.
    OrderRequestStatus.FeeChangeAwaitingCustomer -> R.string.onl_status_pending
    OrderRequestStatus.Accepted -> R.string.onl_status_accepted
    OrderRequestStatus.Preparing -> R.string.onl_status_preparing
    OrderRequestStatus.ReadyForPickup -> R.string.onl_status_ready
    OrderRequestStatus.OutForDelivery -> R.string.onl_status_out
    OrderRequestStatus.Delivered -> R.string.onl_status_delivered
    OrderRequestStatus.Completed -> R.string.onl_status_completed
    OrderRequestStatus.Rejected -> R.string.onl_status_rejected
    OrderRequestStatus.Cancelled -> R.string.onl_status_cancelled
}

/** Localized payment badge. Unknown values give null, so callers can fall
 *  back to the raw string. */
@StringRes
fun onlinePaymentMethodLabel(order: OrderRequest): Int? =
    when (order.paymentMethod) {
        "Cash", "CashOnDelivery" -> if (order.isCashOnDelivery) {
            // Both cash strings choose by isCashOnDelivery, not by the string: "CashOnDelivery"
            // with the flag false still shows plain cash.
            R.string.onl_pay_cod
        } else {
            R.string.onl_pay_cash
        }
        "QR", "DuitNowQr" -> R.string.onl_pay_qr
        "BankTransfer" -> R.string.onl_pay_bank
        else -> null
    }

/**
 * An unmapped method such as "Card" is shown as is, and a null method gives an empty string.
 */
@Composable
fun onlinePaymentMethodText(order: OrderRequest): String =
    onlinePaymentMethodLabel(order)?.let { stringResource(it) } ?: (order.paymentMethod ?: "")

/** The channel badge: the delivery platform when known, otherwise table QR or
 *  storefront. */
@Composable
fun onlineChannelLabel(order: OrderRequest): String {
    // This name is fixed and not localized, and it is checked before externalPlatform, so it wins.
    if (order.isKhaiDelivery) return "KhaiDelivery"
    // Blank names are skipped, and the return inside let exits the whole function.
    order.externalPlatform?.takeIf { it.isNotBlank() }?.let { return it }
    // Storefront is chosen only when there is no table number and the channel is not SelfService;
    // either one gives table QR.
    return stringResource(
        if (order.tableNumber.isNullOrBlank() && order.channel != OrderChannel.SelfService)
            R.string.onl_channel_storefront
        else
            R.string.onl_channel_table_qr,
    )
}

/** The headline identifier: the platform order id, then the table, the order
 *  number, the customer, and finally a generic title. */
@Composable
fun onlineOrderHeadline(order: OrderRequest): String =
    order.externalOrderId?.takeIf { it.isNotBlank() }
        ?: order.tableNumber?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.onl_table, it) }
        ?: order.orderNo?.takeIf { it.isNotBlank() }
        ?: (order.customerName.takeIf { !it.isNullOrBlank() } ?: order.customerPhone)
            ?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.onl_title)

/**
 * The symbol is joined with no space, and the decimal places come from the composition local.
 */
@Composable
fun moneyText(amount: BigDecimal): String =
    LocalCurrencySymbol.current +
        NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)

/**
 * Every method other than PickUp gets the delivery fee label.
 */
@StringRes
fun chargeLabel(order: OrderRequest): Int =
    if (order.method == DeliveryOptions.PickUp) R.string.onl_pickup_charge else R.string.onl_delivery_fee
