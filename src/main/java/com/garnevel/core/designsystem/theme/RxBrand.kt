/*
 * Declares an enum of eight brand variants, with no properties or methods.
 */
package com.garnevel.core.designsystem.theme

enum class RxBrand { Retail, StockTake, StockAudit, Coffee, NasiCampur, FnbFull, Waiter, Stall }
