/*
 * Wraps a receiver as a no-argument function that calls decrement on it.
 */
package com.garnevel.coffee.lite.ui.itemmodify

// Bound reference to ItemModifyViewModel::decrement.
internal class DecrementFunction(private val receiver: Any?) : () -> Unit {
  /**
   * The cast runs on each call, so a wrong receiver fails here.
   */
  override fun invoke() {
    (receiver as ItemModifyViewModel).decrement()
  }
}
