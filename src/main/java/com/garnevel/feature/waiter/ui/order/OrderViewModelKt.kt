@file:JvmName("OrderViewModelKt")

package com.garnevel.feature.waiter.ui.order

/** "All" category chip: no category filtering. */
const val ALL_CATEGORIES: String = "All"
