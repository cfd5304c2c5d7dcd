/*
 * Builds a chit ticket from a lite app order and prints it at once through the container.
 */
package com.garnevel.qsr.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderChit
import com.garnevel.core.fnbui.liteorders.LiteOrderChitPrinter

/**
 * Prints an order's chit ticket through [container]'s [AppContainer.printOrderChitNow].
 */
internal class LiteOrderChitPrinterImpl(private val container: AppContainer) : LiteOrderChitPrinter {
    /**
     * A new ticket is built on each call, and the printer's result is returned unchanged.
     */
    override suspend fun print(order: LiteAppOrder): Boolean =
        container.printOrderChitNow(LiteOrderChit.ticket(order))
}
