/*
 * Pairs a clean flag with an attention count as one drain result.
 */
package com.garnevel.quickreceive.data

data class ConnectedDrainOutcome(
    val clean: Boolean,
    val attention: Int,
)
