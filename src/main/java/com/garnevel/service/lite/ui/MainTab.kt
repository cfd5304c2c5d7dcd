package com.garnevel.service.lite.ui

/** The five primary tabs. */
enum class MainTab { Today, Sell, Online, Receipts, More }
