/*
 * Retries loading shared counts by calling model.retrySharedCounts() when invoked.
 */
package com.garnevel.count.ui.count

internal class RetrySharedCountsAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.retrySharedCounts()
}
