package com.garnevel.core.fnbui

import com.garnevel.core.model.CounterDeliveryChannel

/** Stable test tags for the delivery dialog and panel controls. */
object DeliveryIds {
    /**
     * Tests find controls by these strings; renaming one breaks every test that looks it up.
     */
    const val ENTRY = "btnDelivery"

    // One button per channel.
    fun channel(c: CounterDeliveryChannel) = "deliveryChannel-${c.name}"

    // The customer block.
    const val PHONE = "deliveryPhone"
    const val NAME = "deliveryCustomerName"
    const val MEMBER = "deliveryMemberFound"

    // The address block — one button per saved address.
    const val LOOKUP = "btnDeliveryLookup"
    /**
     * Keyed by list position, so the tag follows the slot, not the address; reordering the list
     * moves the tags.
     */
    fun saved(index: Int) = "deliveryAddressSaved-$index"
    const val ADDRESS_TYPED = "deliveryAddressTyped"
    const val OUTSIDE = "deliveryOutsideArea"
    const val PROBLEM = "deliveryProblem"

    // Delivery Free and the promo.
    const val FREE = "btnDeliveryFree"
    const val PROMO = "deliveryPromoCode"

    /** One button per zone. */
    fun zone(name: String) = "deliveryZone-$name"

    // The on-screen PIN pad.
    const val PIN_TEXT = "deliveryPinText"

    // The typed destination.
    const val POSTCODE = "deliveryPostcode"
    const val KM = "deliveryKm"
    const val ADDRESS_PIN = "deliveryAddressPin"
    const val ADDRESS_TEXT = "deliveryAddressText"
    const val MANUAL_FEE = "deliveryManualFee"
    const val BELOW_MINIMUM = "deliveryBelowMinimum"

    // The fee line and its change trail.
    const val FEE_LINE = "deliveryFeeLine"
    const val FEE_TOTAL = "deliveryFeeTotal"
    const val BREAKDOWN = "deliveryFeeBreakdown"
    const val REASON_TEXT = "deliveryReasonText"
    /**
     * Indexed by position in the change trail, like the saved-address tags.
     */
    fun reason(index: Int) = "deliveryReason-$index"

    // The book-or-discard footer.
    const val BOOK = "btnDeliveryBook"
    const val CLOSE = "btnDeliveryClose"
    const val SWITCH_PICKUP = "btnDeliverySwitchPickup"
    const val DIFFERENT_ADDRESS = "btnDeliveryDifferentAddress"

    // The delivery order panel — the ticket identity and its footer.
    const val PANEL = "deliveryPanel"
    const val TICKET = "deliveryTicketHeader"
    const val TICKET_EDIT = "btnDeliveryEdit"
    const val ZONE_PICKER = "deliveryZonePicker"
    const val OFFLINE = "deliveryOffline"
    const val REMOVE = "btnDeliveryRemove"
    const val CHANGE_FEE = "btnDeliveryChangeFee"
}
