package com.garnevel.core.fnbui

/**
 * Thrown when a split cannot be computed: too few guests, nothing to divide, explicit
 * amounts that do not account for the whole bill, a line with no guest to follow, or
 * shares that do not reconcile to the bill.
 */
class SplitValidationException(message: String) : IllegalArgumentException(message)
