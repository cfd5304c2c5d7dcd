package com.garnevel.core.posui.cash

/**
 * A preset reason: [value] is the reason text, [labelRes] the string resource id of its
 * localized label.
 */
data class CashReasonPreset(val value: String, val labelRes: Int)
