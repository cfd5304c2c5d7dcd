package com.garnevel.core.liteui

/** How an online order reaches the customer. */
enum class OnlineHow { Pickup, Delivery }
