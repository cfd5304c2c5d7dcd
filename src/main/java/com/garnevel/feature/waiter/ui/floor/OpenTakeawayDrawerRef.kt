/*
 * Invoking this with no arguments opens the takeaway drawer on the given view model, which must be
 * a FloorViewModel.
 */
package com.garnevel.feature.waiter.ui.floor

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [FloorViewModel.openTakeawayDrawer]. */
internal class OpenTakeawayDrawerRef(viewModel: Any?) :
    FunctionReferenceImpl(0, viewModel, FloorViewModel::class.java, "openTakeawayDrawer", "openTakeawayDrawer()V", 0),
    Function0<Any?> {
    /**
     * Any other receiver makes this cast throw ClassCastException.
     */
    override fun invoke() {
        (receiver as FloorViewModel).openTakeawayDrawer()
    }
}
