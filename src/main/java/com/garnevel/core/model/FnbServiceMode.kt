/*
 * Declares seven FnbServiceMode values as a plain enum with no extra data.
 */
package com.garnevel.core.model

enum class FnbServiceMode { FullService, Qsr, CoffeeShop, MixedRice, Buffet, Stall, Bakery }
