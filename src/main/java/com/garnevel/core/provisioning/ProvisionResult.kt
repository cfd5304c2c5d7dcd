package com.garnevel.core.provisioning

import com.garnevel.core.model.OrganizationMoneySettings
import java.util.UUID

/**
 * The grant of a redeemed setup code: the shop endpoint and Bearer token, the device and store it
 * names, and the tenant's settings. [baseUrl] is never a loopback host; the setup origin stands in
 * for one.
 */
data class ProvisionResult(
    val organizationName: String,
    val apiToken: String,
    val baseUrl: String,
    val deviceId: UUID,
    val deviceName: String,
    val deviceNo: String,
    val storeId: UUID,
    val storeCode: String,
    val storeName: String,
    val terminalMode: String,
    val language: String,
    val country: String?,
    val accountNo: String?,
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
    val tenantStatus: String = "",
    /** Where a pitch launch should take the first start, when the grant carries one. */
    val launch: PitchLaunch? = null,
    val deviceClass: String? = null,
    val runsAsWebCounter: Boolean? = null,
)
