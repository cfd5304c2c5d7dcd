/*
 * Wraps a receiver as a no-argument function that calls setPercent on it.
 */
package com.garnevel.coffee.lite.ui.itemmodify

// Bound reference to ItemModifyViewModel::setPercent.
internal class SetPercentFunction(private val receiver: Any?) : () -> Unit {
  override fun invoke() {
    (receiver as ItemModifyViewModel).setPercent()
  }
}
