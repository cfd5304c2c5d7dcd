/*
 * Holds a partial payment settings update for save, where a null field means that setting is left
 * unchanged.
 */
package com.garnevel.core.liteonline.payments

/** A partial update of the payment configuration; unset fields are null. */
data class PaymentsChange(
    val cashAtPickup: Boolean? = null,
    val cashOnDelivery: Boolean? = null,
    val selfDelivery: Boolean? = null,
    val bankTransfer: Boolean? = null,
    val bankName: String? = null,
    val bankAccountName: String? = null,
    val bankAccountNumber: String? = null,
) {
    /**
     * True only when all seven fields are null, so the change would update nothing.
     */
    val isEmpty: Boolean
        get() = cashAtPickup == null && cashOnDelivery == null && selfDelivery == null &&
            bankTransfer == null && bankName == null && bankAccountName == null &&
            bankAccountNumber == null
}
