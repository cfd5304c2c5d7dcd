package com.garnevel.quickreceive.ui

/** Kind of receive document, with the name the API uses for it. */
enum class QuickReceiveDocType(val apiType: String) {
    /**
     * apiType is spelled out, so renaming a constant leaves the API value unchanged.
     */
    DeliveryNote("DeliveryNote"),
    Invoice("Invoice")
}
