package com.garnevel.core.provisioning

import com.garnevel.core.model.OrganizationMoneySettings
import java.util.UUID

/** Everything the device needs once it has exchanged the token. */
data class DeviceCredentials(
    val baseUrl: String,
    val token: String,
    val storeId: UUID?,
    val storeName: String?,
    val accountNo: String,
    val userName: String,
    val country: String?,
    val orgName: String? = null,
    val deviceId: UUID? = null,
    val deviceName: String? = null,
    val deviceNo: String? = null,
    val storeCode: String? = null,
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
    // Backend tenant status (e.g. "Seeded"); empty means not seeded.
    val tenantStatus: String = "",
)
