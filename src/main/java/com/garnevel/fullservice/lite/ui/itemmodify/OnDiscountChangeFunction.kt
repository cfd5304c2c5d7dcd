/*
 * Passes each String unchanged to ItemModifyViewModel.onDiscountChange; receiver must be that view
 * model.
 */
package com.garnevel.fullservice.lite.ui.itemmodify

internal class OnDiscountChangeFunction(
  private val receiver: Any,
) : Function1<String, Unit> {
  public override fun invoke(p0: String) {
    (receiver as ItemModifyViewModel).onDiscountChange(p0)
  }
}
