package com.garnevel.core.liteui

/**
 * The bottom-nav destinations a host can expose.
 */
enum class LiteTab { Tables, Orders, Sale, Today, Sell, Online, Receipts, Menu, Items, Settings, More }
