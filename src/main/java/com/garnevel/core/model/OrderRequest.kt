package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only orderRequestId is required. The totals, flags and labels below are getters recomputed on
 * every access, so a copy() with changed items, charges or payment fields reflects them at once.
 */
data class OrderRequest(
    val orderRequestId: UUID,
    val customerName: String = "",
    val customerPhone: String = "",
    val storeId: UUID = EMPTY_UUID,
    val orderMade: OffsetDateTime? = null,
    val date: java.time.LocalDate? = null,
    val method: DeliveryOptions? = null,
    val status: OrderRequestStatus = OrderRequestStatus.Pending,
    val channel: OrderChannel? = null,
    val stallDayId: UUID? = null,
    val deliveryAddressLine1: String? = null,
    val deliveryAddressLine2: String? = null,
    val deliveryArea: String? = null,
    val deliveryCity: String? = null,
    val deliveryNotes: String? = null,
    val paymentMethod: String? = null,
    val specialRequest: String? = null,
    val acceptedAt: OffsetDateTime? = null,
    val items: List<OrderLine> = emptyList(),
    val fulfillmentType: OrderRequestFulfillmentType? = null,
    val source: String? = null,
    val tableNumber: String? = null,
    /** Delivery charge; used as the method charge unless `method` is PickUp. */
    val deliveryCharges: BigDecimal? = null,
    /** Who to hand the parcel to at the delivery address. */
    val deliveryContactName: String? = null,
    val deliveryContactPhone: String? = null,
    /** Assigned driver, if any. */
    val driverId: UUID? = null,
    val driverName: String? = null,
    val externalPlatform: String? = null,
    val externalOrderId: String? = null,
    val resolutionReason: String? = null,
    val orderNo: String? = null,
    /** Pick-up charge; used as the method charge when `method` is PickUp. */
    val pickUpCharges: BigDecimal? = null,
    /** Scheduled pick-up instant. */
    val scheduledPickup: OffsetDateTime? = null,
    /**
     * Payment verification state (see [PAYMENT_AWAITING] / [PAYMENT_VERIFIED]).
     */
    val paymentStatus: String? = null,
    /** Store id of the uploaded payment-proof screenshot. Null when no slip. */
    val paymentProofStoreId: String? = null,
    /** Who verified the payment. */
    val paymentVerifiedBy: String? = null,
    /**
     * Marketplace discount. Only counted in [marketplaceDiscount] when [externalPlatform]
     * is set and the discount is positive.
     */
    val discount: BigDecimal? = null,
    // ── Customer contact ──
    val customerWhatsApp: String? = null,
    val customerLineId: String? = null,
    // ── Delivery destination pin ──
    val deliveryLatitude: BigDecimal? = null,
    val deliveryLongitude: BigDecimal? = null,
    val statusHistory: List<OrderStatusChange> = emptyList(),
    val rejectReasonCode: OrderRejectReason? = null,
    /** Customer change proposal; null when none. */
    val changes: KhaiChange? = null,
    /** Refund state; null when none. */
    val refund: KhaiRefund? = null,
    val goodwill: List<KhaiGoodwill> = emptyList(),
    /** Date-time by which the order should be accepted. */
    val acceptBy: OffsetDateTime? = null,
    /** Credit applied to this order — subtracted from the grand total. 0 when none. */
    val creditApplied: BigDecimal = BigDecimal.ZERO,
    /** Receipt number for orders taken at the counter. */
    val counterReceiptNo: String? = null,
    val khaiSelfDelivery: Boolean = false,
    /** Rider payment in sen. */
    val payRiderSen: Long = 0,
    /** Amount in sen the shop pays the rider. */
    val shopPaysRiderSen: Long = 0,
    val payWaitingFor: String? = null,
    /** Order chat channels; may be null. */
    val chat: KhaiOrderChat? = null
) {
    /** Delivery pin as a (lat, lng) pair when both are present. */
    fun getDeliveryPin(): Pair<BigDecimal, BigDecimal>? {
        // Both coordinates must be present; a lone latitude or longitude gives no pin rather than
        // half of one.
        val lat = deliveryLatitude ?: return null
        val lng = deliveryLongitude ?: return null
        return lat to lng
    }
    // Sums the line subtotals only; unlike grandTotal it leaves out the method charge, the
    // marketplace discount and the credit. An empty item list gives zero. For example, lines after
    // tax of 20.00 with a 5.00 delivery charge, a 3.00 platform discount and 2.00 credit give a
    // grandTotal of 20.00.
    val total: BigDecimal get() = items.fold(BigDecimal.ZERO) { acc, item -> acc + item.subtotal }

    /** The charge for the chosen `method` — the pick-up charge when Pick Up, the
     *  delivery charge otherwise; zero when unset. */
    val methodCharge: BigDecimal
        get() = (if (method == DeliveryOptions.PickUp) pickUpCharges else deliveryCharges) ?: BigDecimal.ZERO

    /** The marketplace discount when an external platform is set and the discount is
     *  positive; zero otherwise. */
    val marketplaceDiscount: BigDecimal get() = discount?.takeIf { !externalPlatform.isNullOrBlank() && it.signum() > 0 } ?: BigDecimal.ZERO

    /** Grand total — sum of `subTotalAfterTax` across lines plus the method charge, minus
     *  the marketplace discount and the applied credit. */
    val grandTotal: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, item -> acc + item.subTotalAfterTax } + methodCharge - marketplaceDiscount - creditApplied

    /** Transfer-style payment (QR / DuitNowQr / BankTransfer). */
    val isTransfer: Boolean
        get() = paymentMethod == PAY_QR || paymentMethod == "DuitNowQr" || paymentMethod == PAY_BANK_TRANSFER

    /** True when a proof-of-payment screenshot is stored. */
    val hasPaymentSlip: Boolean
        get() = !paymentProofStoreId.isNullOrBlank()

    /** True when payment verification is still pending. */
    val awaitsPaymentCheck: Boolean
        get() = paymentStatus == PAYMENT_AWAITING

    /** True when payment is awaiting verification and a slip is available to check. */
    val canVerifyPayment: Boolean
        get() = awaitsPaymentCheck && hasPaymentSlip

    // True only on an exact, case-sensitive match with PAYMENT_VERIFIED; null or any other status
    // counts as unverified.
    val isPaymentVerified: Boolean
        get() = paymentStatus == PAYMENT_VERIFIED

    /** Cash payment on a delivery order that didn't come through an external platform. */
    val isCashOnDelivery: Boolean
        get() = (paymentMethod == PAY_CASH || paymentMethod == "CashOnDelivery")
            && isDelivery && externalPlatform.isNullOrBlank()

    /**
     * The customer's delivery address as one string, joining the non-blank address parts.
     */
    val deliveryAddressText: String
        get() = listOf(deliveryAddressLine1, deliveryAddressLine2, deliveryArea, deliveryCity)
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .joinToString(", ")

    /** Delivery order: own delivery or third-party courier fulfilment, or the
     *  [method] field set to Delivery. */
    val isDelivery: Boolean
        get() = fulfillmentType == OrderRequestFulfillmentType.OwnDelivery
            || fulfillmentType == OrderRequestFulfillmentType.ThirdPartyCourier
            || method == DeliveryOptions.Delivery

    /** True when a third-party courier of an external platform handles this order. */
    val isPlatformCourier: Boolean
        get() = fulfillmentType == OrderRequestFulfillmentType.ThirdPartyCourier &&
            !externalPlatform.isNullOrBlank()

    /** True when this order came through the Khai Delivery channel. */
    val isKhaiDelivery: Boolean
        get() = channel == OrderChannel.KhaiDelivery

    /** The customer's change proposal is still waiting on them. */
    val waitingForCustomer: Boolean
        get() = changes?.status == "Waiting"

    /** The channel label — "KhaiDelivery" for Khai Delivery orders, the platform name for
     *  external platform orders, "QR" otherwise. */
    val channelLabel: String
        get() = when {
            // Checked first, so a Khai Delivery order that also has externalPlatform set is still
            // labelled "KhaiDelivery".
            isKhaiDelivery -> "KhaiDelivery"
            // The value is returned as stored, without trimming. The smart cast to non-null holds
            // because externalPlatform is a val and isNullOrBlank has already ruled out null.
            !externalPlatform.isNullOrBlank() -> externalPlatform
            else -> "QR"
        }

    // isTransfer and isCashOnDelivery also accept the literals "DuitNowQr" and "CashOnDelivery",
    // which have no constant here, so a search by constant alone will miss those matches.
    companion object {
        /** Payment status values. */
        const val PAYMENT_AWAITING: String = "AwaitingConfirmation"
        const val PAYMENT_VERIFIED: String = "Verified"

        /** Payment method values. */
        const val PAY_QR: String = "QR"
        /**
         * Compared by exact string equality in isTransfer, so stored values must match this
         * spelling and case.
         */
        const val PAY_BANK_TRANSFER: String = "BankTransfer"
        /** Cash / cash-on-delivery. */
        const val PAY_CASH: String = "Cash"
    }
}
