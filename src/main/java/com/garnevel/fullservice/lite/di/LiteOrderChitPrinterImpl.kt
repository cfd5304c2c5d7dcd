package com.garnevel.fullservice.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderChit
import com.garnevel.core.fnbui.liteorders.LiteOrderChitPrinter
import com.garnevel.core.fnbui.liteorders.printAppOrderChit

/**
* Bridges the Orders list to this flavor's kitchen dispatch: builds the order's chit and
* prints it via [printAppOrderChit] under the print store's trimmed name.
*/

internal class LiteOrderChitPrinterImpl(private val container: AppContainer) : LiteOrderChitPrinter {
    override suspend fun print(order: LiteAppOrder): Boolean {
        // The print store's name is read on every print and trimmed of surrounding whitespace; the
        // Boolean comes from printAppOrderChit.
        return container.kitchenDispatcher.printAppOrderChit(LiteOrderChit.ticket(order), container.printStore().name.trim())
    }

}
