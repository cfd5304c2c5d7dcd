package com.garnevel.retail.lite.ui.itemmodify

/**
 * A new instance for the same view model is equal, so the callback is seen as unchanged.
 */
internal class IncrementReference(
  private val receiver: ItemModifyViewModel
) : () -> Unit {
  public override operator fun invoke() {
    receiver.increment()
  }

  // Equal for the same receiver, like a bound function reference.
  public override fun equals(other: Any?): Boolean =
    other is IncrementReference && other.receiver == receiver

  public override fun hashCode(): Int = receiver.hashCode()
}
