package com.garnevel.core.litesignup.ui

/** Device and shop details found for a setup code. */
data class SetupCodeFound(
    val deviceName: String,
    val shopName: String,
    val terminalMode: String,
)
