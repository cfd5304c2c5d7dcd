package com.garnevel.core.provisioning

/**
 * What a setup code would provision, read without redeeming it: the counter's mode and the shop,
 * branch and device names to confirm.
 */
data class ProvisionPreview(
    val terminalMode: String,
    val counterDisplayNameKey: String,
    val shopName: String,
    val branchName: String,
    val deviceName: String,
    val language: String,
)
