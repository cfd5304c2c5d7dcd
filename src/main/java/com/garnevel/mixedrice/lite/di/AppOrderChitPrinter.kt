package com.garnevel.mixedrice.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderChit
import com.garnevel.core.fnbui.liteorders.LiteOrderChitPrinter
import com.garnevel.core.fnbui.liteorders.printAppOrderChit

/// Prints a placed [LiteAppOrder]'s chit through the kitchen dispatcher, tagged
/// with the trimmed print store name.
class AppOrderChitPrinter(private val app: AppContainer) : LiteOrderChitPrinter {
    /**
     * The store name is trimmed so edge whitespace never reaches the chit. The Boolean comes
     * straight from printAppOrderChit.
     */
    override suspend fun print(order: LiteAppOrder): Boolean =
        app.kitchenDispatcher.printAppOrderChit(
            LiteOrderChit.ticket(order),
            app.printStore().name.trim(),
        )
}
