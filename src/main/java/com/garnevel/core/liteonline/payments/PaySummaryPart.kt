/*
 * Lists the parts a payments summary can show, including a missing QR.
 */
package com.garnevel.core.liteonline.payments

enum class PaySummaryPart { DuitNowQr, PromptPayQr, QrMissing, CashAtPickup, CashOnDelivery, BankTransfer }
