package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.SupplierOption

/** Picker row click: hands the row's option to [onPick]. */
internal class SupplierOptionPick(
    private val onPick: (SupplierOption) -> Unit,
    private val option: SupplierOption,
) : () -> Unit {
    override fun invoke() {
        // The option is fixed at construction, so each row reports its own option.
        onPick(option)
    }
}
