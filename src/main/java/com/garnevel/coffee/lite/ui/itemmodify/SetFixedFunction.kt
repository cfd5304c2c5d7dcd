/*
 * Wraps a receiver as a no-argument function that calls setFixed on it.
 */
package com.garnevel.coffee.lite.ui.itemmodify

// Bound reference to ItemModifyViewModel::setFixed.
internal class SetFixedFunction(private val receiver: Any?) : () -> Unit {
  override fun invoke() {
    (receiver as ItemModifyViewModel).setFixed()
  }
}
