package com.garnevel.core.posui.printing

/** A receipt width option: display label and column count. */
data class ReceiptColumnChoice(val label: String, val columns: Int)
