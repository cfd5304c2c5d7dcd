package com.garnevel.coffee.lite.ui.itemmodify

// Bound reference to ItemModifyViewModel::increment.
internal class IncrementFunction(private val receiver: Any?) : () -> Unit {
  /**
   * Arity 0 and signature increment()V must match the zero-argument method.
   */
  override fun invoke() {
    (receiver as ItemModifyViewModel).increment()
  }
}
