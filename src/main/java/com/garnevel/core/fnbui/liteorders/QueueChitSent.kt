package com.garnevel.core.fnbui.liteorders

/** Print the order's chit; true when it was sent. */
internal suspend fun queueChitSent(printer: LiteOrderChitPrinter, order: LiteAppOrder): Boolean =
    printer.print(order)
