/*
 * Tells which bound of a CountLimits range a value broke: ceiling or floor.
 */
package com.garnevel.quickreceive.ui

enum class CountLimitBreach { AboveCeiling, BelowFloor }
