package com.garnevel.retail.lite.ui.itemmodify

internal class DiscountChangeReference(
  private val receiver: ItemModifyViewModel
) : (String) -> Unit {
  /**
   * Hands the entered string to the view model as is, with no trimming or parsing here.
   */
  public override operator fun invoke(p0: String) {
    receiver.onDiscountChange(p0)
  }

  // Equal for the same receiver, like a bound function reference.
  public override fun equals(other: Any?): Boolean =
    other is DiscountChangeReference && other.receiver == receiver

  public override fun hashCode(): Int = receiver.hashCode()
}
