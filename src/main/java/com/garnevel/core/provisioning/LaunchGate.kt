package com.garnevel.core.provisioning

import java.util.UUID

/**
 * A pitch launch may skip the PIN only when it names an employee and the tenant is seeded.
 */
fun canSkipPinForLaunch(launch: PitchLaunch?, tenantStatus: String?): Boolean =
    launch?.employeeId != null && isSeededTenant(tenantStatus)

/**
 * True when the stored credentials already belong to the provisioned account and device:
 * the account numbers match (trimmed, case-insensitive) and the device ids are equal.
 */
fun isSameProvisionedDevice(current: DeviceCredentials?, result: ProvisionResult): Boolean {
    if (current == null) return false
    // A missing or blank result account never matches, so the result is false.
    val account = result.accountNo?.trim() ?: ""
    if (account.isEmpty() || !account.equals(current.accountNo.trim(), ignoreCase = true)) return false
    // A null stored device id never counts as a match, even when the result id is also null.
    return current.deviceId != null && current.deviceId == result.deviceId
}

/** A launch may proceed over an unprovisioned device or a seeded tenant. */
fun mayLaunchOver(provisioned: Boolean, tenantStatus: String?): Boolean =
    !provisioned || isSeededTenant(tenantStatus)

/**
 * Compares the launch hints with the stored credentials. The device hint is only used
 * when it parses as a UUID.
 *
 * @return true = the hinted tenant or device differs from the stored credentials.
 *   false = the hints match, or no credentials are stored. null = no usable hint at all.
 */
fun launchHintsSwitchDevice(
    current: DeviceCredentials?,
    tenantHint: String?,
    deviceHint: String?,
): Boolean? {
    val hintTenant = tenantHint?.trim()?.ifEmpty { null }
    // A device hint that does not parse as a UUID is treated as absent.
    val hintDevice = deviceHint?.trim()?.ifEmpty { null }?.let { code ->
        runCatching { UUID.fromString(code) }.getOrNull()
    }
    if (hintTenant == null && hintDevice == null) return null
    // Without stored credentials there is nothing to switch away from.
    current ?: return false
    val tenantDiffers =
        hintTenant != null && !hintTenant.equals(current.accountNo.trim(), ignoreCase = true)
    val deviceDiffers = hintDevice != null && hintDevice != current.deviceId
    return tenantDiffers || deviceDiffers
}
