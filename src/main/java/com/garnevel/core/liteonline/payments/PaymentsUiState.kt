/*
 * Holds one immutable snapshot of the payments screen's state; changing it means making a new
 * instance, for example with copy.
 */
package com.garnevel.core.liteonline.payments

/**
 * By default nothing is shown or loading, both page and returnTo are Payments, and text fields are
 * empty.
 */
data class PaymentsUiState(
    val view: PaymentsView? = null,
    val loading: Boolean = false,
    val busy: PaymentsBusy? = null,
    val removing: String? = null,
    val page: PaymentsPage = PaymentsPage.Payments,
    val returnTo: PaymentsPage = PaymentsPage.Payments,
    val problem: PaymentsProblem? = null,
    val check: QrCheck? = null,
    val bankName: String = "",
    val bankAccountName: String = "",
    val bankAccountNumber: String = "",
    val riderPhone: String = "",
    val riderAdded: Boolean = false
)
