package com.garnevel.core.fnbui.liteorders

/**
 * Prints the kitchen chit for an app order.
 * Returns `false` when the print did not complete.
 */
fun interface LiteOrderChitPrinter {
    /**
     * Suspends until the print settles, and false covers every outcome except a completed print.
     */
    suspend fun print(order: LiteAppOrder): Boolean
}
