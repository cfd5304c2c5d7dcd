/*
 * Closes manual entry by calling model.dismissManualEntry() each time it is invoked.
 */
package com.garnevel.count.ui.count

internal class DismissManualEntryAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.dismissManualEntry()
}
