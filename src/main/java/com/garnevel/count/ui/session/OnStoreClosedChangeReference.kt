package com.garnevel.count.ui.session

/**
 * A bound reference of arity 1 to SessionSetupViewModel.onStoreClosedChange: it takes a boolean
 * and returns nothing.
 */
internal class OnStoreClosedChangeReference(private val receiver: Any) : (Boolean) -> Unit {
    /**
     * The receiver must be a SessionSetupViewModel, or the cast throws.
     */
    override fun invoke(p1: Boolean) = (receiver as SessionSetupViewModel).onStoreClosedChange(p1)
}
