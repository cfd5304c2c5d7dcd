package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.onlineprint.PrintStamp

/** The print stamps for one order; slip and chit are stamped independently. */
data class OrderPrintStamps(
    val slip: PrintStamp? = null,
    val chit: PrintStamp? = null,
)
