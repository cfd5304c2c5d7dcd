/*
 * Wraps ItemModifyViewModel.setPercent as a no-argument callback; receiver must be that view
 * model.
 */
package com.garnevel.fullservice.lite.ui.itemmodify

internal class SetPercentFunction(
  private val receiver: Any,
) : Function0<Unit> {
  public override fun invoke() {
    (receiver as ItemModifyViewModel).setPercent()
  }
}
