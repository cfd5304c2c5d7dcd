/*
 * Counts a left-out item anyway by calling model.countLeftOutAnyway() when invoked.
 */
package com.garnevel.count.ui.count

internal class CountLeftOutAnywayAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.countLeftOutAnyway()
}
