package com.garnevel.core.fnbui.liteorders

/** Lifecycle stage. */
enum class LiteStage { New, WaitingForCustomer, AwaitingPayment, Cooking, Ready, Done, Closed }
