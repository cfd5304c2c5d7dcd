package com.garnevel.core.liteonline.payments

/**
 * Payment settings of a store merged into one flat object.
 */
data class PaymentsView(
    val storeId: String? = null,
    val country: String = "MY",
    val live: Boolean = false,
    val qr: QrSummary = QrSummary(false),
    val cashAtPickup: Boolean = true,
    val cashOnDelivery: Boolean = false,
    val cashOnDeliveryWanted: Boolean = false,
    val cashOnDeliveryAllowed: Boolean = false,
    val selfDelivery: Boolean = false,
    val bankTransfer: Boolean = false,
    val bankName: String? = null,
    val bankAccountName: String? = null,
    val bankAccountNumber: String? = null,
    val bankAccountMasked: String? = null,
    val trustedRiders: List<TrustedRider> = emptyList(),
    val maxTrustedRiders: Int = 20,
    val payments: List<String> = emptyList(),
    val deliveryPayments: List<String> = emptyList(),
) {
    /** The masked account to show: re-masked from the loaded number when
     *  possible, else the server value if it has the ****NNNN form, else a
     *  bare **** when the server sent anything at all. */
    val safeBankAccountMasked: String?
        get() {
            // A null from maskBankAccount falls through to the server value; a non-null one
            // returns from the getter at once.
            bankAccountNumber?.let { PaymentsRules.maskBankAccount(it)?.let { m -> return m } }
            // matches tests the whole string, so "****1234" passes but "*****1234" fails.
            val ok = bankAccountMasked
                ?.takeIf { it.matches(Regex("\\*{4}[0-9]{4}")) }
            // A server value of any other form shows as "****", never as sent.
            return ok ?: if (bankAccountMasked != null) "****" else null
        }
}
