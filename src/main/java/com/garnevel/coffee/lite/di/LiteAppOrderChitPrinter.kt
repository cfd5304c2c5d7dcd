/*
 * Prints chits for app orders by building a ticket from the order and sending it through the
 * kitchen dispatcher.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderChit
import com.garnevel.core.fnbui.liteorders.LiteOrderChitPrinter
import com.garnevel.core.fnbui.liteorders.printAppOrderChit

class LiteAppOrderChitPrinter(
    private val owner: AppContainer,
) : LiteOrderChitPrinter {
    /**
     * The print store name is trimmed before use, and the dispatcher's Boolean is returned
     * unchanged.
     */
    override suspend fun print(order: LiteAppOrder): Boolean =
        owner.kitchenDispatcher.printAppOrderChit(
            LiteOrderChit.ticket(order),
            owner.printStore().name.trim(),
        )
}
