package com.garnevel.service.lite.ui.sell

/** The catalog type filter. */
enum class SellFilter { All, Services, Packages, Goods }
