package com.garnevel.feature.waiter

/** What the one order-screen primary button does. */
enum class OrderPrimaryAction { SendToKitchen, PrintBill }
