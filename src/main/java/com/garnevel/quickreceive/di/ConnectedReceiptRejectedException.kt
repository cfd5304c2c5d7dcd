/*
 * Error for a rejected connected receipt, carrying an optional error code and an optional
 * collision barcode.
 */
package com.garnevel.quickreceive.di

class ConnectedReceiptRejectedException(
    val errorCode: String?,
    message: String,
    val collisionBarcode: String? = null
) : IllegalStateException(message)
