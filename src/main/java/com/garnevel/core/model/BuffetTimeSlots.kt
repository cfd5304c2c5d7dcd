/*
 * Holds time-slot strings; BuffetPricingRule takes ALL_DAY as its default.
 */
package com.garnevel.core.model

object BuffetTimeSlots {
    const val ALL_DAY  = "AllDay"
    const val LUNCH    = "Lunch"
    const val DINNER  = "Dinner"
}
