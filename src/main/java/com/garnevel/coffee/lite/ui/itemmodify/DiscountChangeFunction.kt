/*
 * Wraps a receiver as a one-string function passing its text to onDiscountChange.
 */
package com.garnevel.coffee.lite.ui.itemmodify

// Bound reference to ItemModifyViewModel::onDiscountChange.
internal class DiscountChangeFunction(private val receiver: Any?) : (String) -> Unit {
  override fun invoke(text: String) {
    (receiver as ItemModifyViewModel).onDiscountChange(text)
  }
}
