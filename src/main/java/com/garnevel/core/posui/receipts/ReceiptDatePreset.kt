package com.garnevel.core.posui.receipts

/** A receipt-scope date filter: fixed day/week/month presets, or an arbitrary [Custom] range the
 *  cashier picks. */
enum class ReceiptDatePreset { Today, Yesterday, ThisWeek, ThisMonth, Custom }
