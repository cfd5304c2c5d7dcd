package com.garnevel.retail.lite.ui.itemmodify

/**
 * Equality rests on the receiver alone, so rebuilding this wrapper does not count as a new
 * callback.
 */
internal class SetFixedReference(
  private val receiver: ItemModifyViewModel
) : () -> Unit {
  public override operator fun invoke() {
    receiver.setFixed()
  }

  // Equal for the same receiver, like a bound function reference.
  public override fun equals(other: Any?): Boolean =
    other is SetFixedReference && other.receiver == receiver

  public override fun hashCode(): Int = receiver.hashCode()
}
