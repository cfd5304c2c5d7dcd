package com.garnevel.core.liteui

/** Channel an online order came from. */
enum class OnlineChannel { KhaiDelivery, WebShop }
