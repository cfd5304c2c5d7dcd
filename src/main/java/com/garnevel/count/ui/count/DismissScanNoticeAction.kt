/*
 * Closes the scan notice by calling model.dismissScanNotice() each time it is invoked.
 */
package com.garnevel.count.ui.count

internal class DismissScanNoticeAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.dismissScanNotice()
}
