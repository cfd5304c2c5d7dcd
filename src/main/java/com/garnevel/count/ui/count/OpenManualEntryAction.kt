/*
 * Opens manual entry by calling model.openManualEntry() each time it is invoked.
 */
package com.garnevel.count.ui.count

internal class OpenManualEntryAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.openManualEntry()
}
