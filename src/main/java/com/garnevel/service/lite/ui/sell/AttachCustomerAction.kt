/*
 * Click handler that attaches one customer to the sale, then runs the completion callback.
 */
package com.garnevel.service.lite.ui.sell

import com.garnevel.core.model.Customer

internal class AttachCustomerAction(
    private val vm: SellViewModel,
    private val customer: Customer,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.attachCustomer(customer)
        onDone()
    }
}
