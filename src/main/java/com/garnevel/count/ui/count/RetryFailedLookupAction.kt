/*
 * Retries the failed lookup by calling model.retryFailedLookup() when invoked.
 */
package com.garnevel.count.ui.count

internal class RetryFailedLookupAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.retryFailedLookup()
}
