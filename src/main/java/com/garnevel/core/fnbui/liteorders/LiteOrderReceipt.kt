package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReceiptStatus
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Adapts a customer App [OrderRequest] into a shared [Receipt], so it
 * prints with the regular receipt layout.
 */
object LiteOrderReceipt {
    /**
     * Labels for the fee, credit and payment rows.
     */
    data class Labels(
        val deliveryFee: String = "Delivery fee",
        val packagingFee: String = "Packaging fee",
        val credit: String = "Acme credit",
        val payment: String = "",
    )

    /**
     * Payment type shown in the footer. QR-style methods depend on the
     * country: PromptPay on TH, DuitNow otherwise.
     */
    fun paymentType(o: OrderRequest, country: String?): String =
        when (o.paymentMethod) {
            "CashOnDelivery",
            "COD",
            "Cash",
            "CashAtPickup",
                -> if (o.isDelivery) "CashOnDelivery" else "CashAtPickup"
            "PromptPayQr",
            "PromptPay",
                -> "PromptPayQr"
            "DuitNowQr",
            "QR",
                -> if (country.equals("TH", ignoreCase = true)) "PromptPayQr" else "DuitNowQr"
            else -> "BankTransfer"
        }

    /** Verified paid orders, orders paid at the counter, and completed or delivered orders. */
    fun canPrint(order: LiteAppOrder): Boolean {
        // Any one condition is enough, so an unverified order still prints once paid at the
        // counter or finished.
        val o = order.order
        return o.isPaymentVerified ||
            order.paidAtCounter ||
            o.status == OrderRequestStatus.Completed ||
            o.status == OrderRequestStatus.Delivered
    }

    /**
     * The number printed prominently on the paper: the [receiptNo] when it
     * is set, otherwise the order no.
     */
    fun number(o: OrderRequest, receiptNo: String?): String =
        if (!receiptNo.isNullOrBlank()) receiptNo else orderNo(o)

    /**
     * The customer-call number: the order no once a receipt number has
     * taken precedence in [number]; null when there is no receipt number.
     */
    fun callNo(o: OrderRequest, receiptNo: String?): String? =
        if (!receiptNo.isNullOrBlank()) orderNo(o) else null

    /** Paper design for an APP customer receipt: the given design with the cashier section switched off. */
    fun design(design: ReceiptDesign): ReceiptDesign = design.copy(showCashierName = false)

    /**
     * The receipt id is EMPTY_UUID, but line and payment ids derive from orderRequestId, so
     * rebuilding the same order gives the same ids.
     */
    fun receipt(
        o: OrderRequest,
        receiptNo: String?,
        labels: Labels,
        footer: String? = null,
        at: OffsetDateTime = OffsetDateTime.now(),
    ): Receipt {
        val items =
            o.items.mapIndexed { index, l ->
                // Unit price without exclusive tax; the tax is carried on the line.
                val discount = if (l.priceIncludesTax) BigDecimal.ZERO else l.tax
                // For example, a subTotalAfterTax of 107 with exclusive tax 7 gives a net of 100.
                // Inclusive-tax lines keep their full subtotal.
                val net = l.subTotalAfterTax - discount
                // With net 100 and quantity 3, the unit is 33.3333. A zero or negative quantity
                // prints as quantity 1 at the whole net, so the row total is kept.
                val unit =
                    if (l.quantity.signum() > 0) net.divide(l.quantity, 4, RoundingMode.HALF_UP) else net
                val opts = LiteFnbOrderLogic.optionsText(l).takeIf { it.isNotEmpty() }
                // The fallback id depends on the item's index, so reordering items changes the
                // derived ids.
                LineItem(
                    lineItemId =
                        l.lineId
                            ?: UUID.nameUUIDFromBytes(
                                "${o.orderRequestId}:receipt:$index".toByteArray(),
                            ),
                    productId = l.productId,
                    quantity = if (l.quantity.signum() > 0) l.quantity else BigDecimal.ONE,
                    unitPrice = unit,
                    description = if (opts != null) "${l.name} ($opts)" else l.name,
                    tax = l.tax,
                    priceIncludesTax = l.priceIncludesTax,
                    date = at.toLocalDate(),
                    timestamp = at,
                )
            }
        // Method charge printed as its own row (delivery or packaging fee).
        val otherCharges =
            o.methodCharge.takeIf { it.signum() > 0 }?.let {
                // Only a positive charge adds a row, and the label depends on isDelivery.
                extraLine(o, "charge", if (o.isDelivery) labels.deliveryFee else labels.packagingFee, it, at)
            }
        // Credit 5 plus marketplace discount 3 prints as one row of 8 under labels.credit. A zero
        // or negative sum prints no row.
        val credit = (o.creditApplied + o.marketplaceDiscount).takeIf { it.signum() > 0 }
        // Amount and received are both grandTotal, so no change is shown. Transfer orders use the
        // QR channel and all others use Cash.
        return Receipt(
            receiptId = EMPTY_UUID,
            no = number(o, receiptNo),
            ticketId = o.orderRequestId,
            ticketNo = orderNo(o),
            storeId = o.storeId,
            customerName = o.customerName,
            status = ReceiptStatus.Completed,
            date = o.date ?: at.toLocalDate(),
            timestamp = at,
            items = items + listOfNotNull(otherCharges),
            payments =
                listOf(
                    Payment(
                        paymentId = UUID.nameUUIDFromBytes("${o.orderRequestId}:receipt:payment".toByteArray()),
                        ticketId = o.orderRequestId,
                        date = o.date ?: at.toLocalDate(),
                        timestamp = at,
                        amount = o.grandTotal,
                        tendered = o.grandTotal,
                        name = labels.payment,
                        paymentChannel = if (o.isTransfer) PaymentChannel.QR else PaymentChannel.Cash,
                    ),
                ),
            // "Other discounts" row: applied credit plus the marketplace discount.
            discount = credit,
            manualDiscountReason = if (credit != null) labels.credit else null,
            totalAfterTax = o.grandTotal,
        )
    }

    /**
     * A blank or missing orderNo falls back to the last four characters of the UUID, uppercased,
     * so a tail of 9f3c gives "9F3C".
     */
    private fun orderNo(o: OrderRequest): String =
        o.orderNo?.takeIf { it.isNotBlank() } ?: o.orderRequestId.toString().takeLast(4).uppercase()

    /**
     * The key keeps these ids apart from item and payment ids derived from the same
     * orderRequestId.
     */
    private fun extraLine(
        o: OrderRequest,
        key: String,
        name: String,
        price: BigDecimal,
        at: OffsetDateTime,
    ) = LineItem(
        lineItemId = UUID.nameUUIDFromBytes("${o.orderRequestId}:receipt:$key".toByteArray()),
        quantity = BigDecimal.ONE,
        unitPrice = price,
        description = name,
        date = at.toLocalDate(),
        timestamp = at,
    )
}
