/*
 * Pairs a state string with a collision barcode that may be null.
 */
package com.garnevel.quickreceive.data

data class ConnectedOnlineReconcileOutcome(val state: String, val collisionBarcode: String?)
