package com.garnevel.core.liteonline.payments

/** Which single action (if any) the Payments screen is currently running. */
enum class PaymentsBusy {
    /**
     * Declaration order fixes ordinals, so adding actions at the end keeps existing ones stable.
     */
    CashAtPickup, CashOnDelivery, BankTransfer, SelfDelivery, Check, SaveQr, Bank, AddRider, RemoveRider,
}
