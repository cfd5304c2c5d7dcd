package com.garnevel.core.model

// Thrown when a voucher sale claim would be drained without server acknowledgment.
class ShoppingVoucherDrainRefused :
    IllegalStateException("Voucher sale claims require server acknowledgment")
