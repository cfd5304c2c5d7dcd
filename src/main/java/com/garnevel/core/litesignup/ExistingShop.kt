package com.garnevel.core.litesignup

/** A shop the backend already knows. */
data class ExistingShop(val accountNo: String, val name: String)
