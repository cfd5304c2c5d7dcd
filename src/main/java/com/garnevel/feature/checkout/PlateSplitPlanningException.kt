/*
 * Extends IllegalArgumentException, so handlers for that type also catch these errors.
 */
package com.garnevel.feature.checkout

class PlateSplitPlanningException(
    message: String,
) : IllegalArgumentException(message)
