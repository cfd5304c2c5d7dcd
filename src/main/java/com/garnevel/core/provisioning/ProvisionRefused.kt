package com.garnevel.core.provisioning

/**
 * The cloud refused the setup code for a typed reason. [terminalMode] is the counter mode the code
 * belongs to, when the cloud named one.
 */
class ProvisionRefused(
    val code: ProvisionRefusalCode,
    message: String,
    val httpStatus: Int,
    val terminalMode: String?,
) : IllegalStateException(message)
