/*
 * Lists the cash-out reasons as plain constants that carry no cs code.
 */
package com.garnevel.core.model

enum class CashOutCategory { SupplierPayment, Wages, PettyCash, OwnerWithdrawal, Other, GoldBuyBack, BakeryAdvanceRefund, HomeOrderDepositRefund, HomeOrderPaymentRefund, HomeRepairRefund }
