/*
 * Wraps ItemModifyViewModel.decrement as a no-argument callback; receiver must be that view model.
 */
package com.garnevel.fullservice.lite.ui.itemmodify

internal class DecrementFunction(
  private val receiver: Any,
) : Function0<Unit> {
  public override fun invoke() {
    (receiver as ItemModifyViewModel).decrement()
  }
}
