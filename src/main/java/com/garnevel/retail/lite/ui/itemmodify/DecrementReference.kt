package com.garnevel.retail.lite.ui.itemmodify

/**
 * Holds only the view model, so an instance rebuilt on recomposition still equals the previous
 * one.
 */
internal class DecrementReference(
  private val receiver: ItemModifyViewModel
) : () -> Unit {
  public override operator fun invoke() {
    receiver.decrement()
  }

  // Equal for the same receiver, like a bound function reference.
  public override fun equals(other: Any?): Boolean =
    other is DecrementReference && other.receiver == receiver

  public override fun hashCode(): Int = receiver.hashCode()
}
