package com.garnevel.core.liteui

/** Filter tabs for the online orders list. */
enum class OnlineOrdersFilter { All, KhaiDelivery, WebShop }
