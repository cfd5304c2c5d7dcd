package com.garnevel.quickreceive.ui

/**
 * A control of the [NewVendorItemSheet] that an error can refer to.
 */
enum class NewVendorItemField {
    /**
     * Default errorField; the error is tied to no single control.
     */
    None,
    Name,
    Code,
    Price,
    Unit,
    Photo,
}
