/*
 * Names the categories under which cash taken in can be recorded.
 */
package com.garnevel.core.model

enum class CashInCategory {
    SupplierRefund,
    ExcessChangeReturn,
    CustomerCreditSettlement,
    Other,
    GoldBuyBackVoid,
    BakeryAdvance,
    HomeOrderDeposit,
    HomeRepairCollection,
    AppOrderCash
}
