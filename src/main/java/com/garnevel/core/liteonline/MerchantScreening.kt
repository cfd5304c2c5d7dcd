/*
 * Screening status for a merchant, which defaults to state "None" with no items.
 */
package com.garnevel.core.liteonline

data class MerchantScreening(
    val state: String = "None",
    val caseNo: String? = null,
    val messageCode: String? = null,
    val items: List<ScreeningItem> = emptyList(),
    val canReply: Boolean = false,
    val note: String? = null,
) {
    /**
     * For example, state "None" with messageCode "X" is visible, while a blank code counts as
     * absent.
     */
    val visible: Boolean get() = state in setOf("Review", "Hold") || !messageCode.isNullOrBlank()
    /**
     * A "Hold" state pauses delivery even when there is no message code.
     */
    val deliveryPaused: Boolean get() = state == "Hold" || messageCode == "DeliveryPaused" || messageCode == "DeliveryOff"
}
