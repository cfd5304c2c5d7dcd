package com.garnevel.core.litechoices

/** A shared group and whether a dish has it. */
data class DishDifference(val group: SharedGroup, val has: Boolean)
