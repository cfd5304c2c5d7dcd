package com.garnevel.retail.lite.ui.itemmodify

internal class SetPercentReference(
  private val receiver: ItemModifyViewModel
) : () -> Unit {
  public override operator fun invoke() {
    receiver.setPercent()
  }

  // Equal for the same receiver, like a bound function reference.
  public override fun equals(other: Any?): Boolean =
    other is SetPercentReference && other.receiver == receiver

  /**
   * Hash uses only the receiver, keeping it consistent with equals.
   */
  public override fun hashCode(): Int = receiver.hashCode()
}
