package com.garnevel.quickreceive.data

/** Result of one drain pass: whether it ended clean and how many items were rejected. */
data class DrainOutcome(val clean: Boolean, val rejected: Int)
