package com.garnevel.core.model

// A till is a placeholder when its store, device and cashier are all unset.
fun SalesTill.isPlaceholder(): Boolean =
    storeId == EMPTY_UUID && deviceId == EMPTY_UUID && cashierId == EMPTY_UUID
