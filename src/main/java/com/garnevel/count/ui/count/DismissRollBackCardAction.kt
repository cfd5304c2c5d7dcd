/*
 * Closes the roll-back card by calling model.dismissRollBackCard() when invoked.
 */
package com.garnevel.count.ui.count

internal class DismissRollBackCardAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.dismissRollBackCard()
}
