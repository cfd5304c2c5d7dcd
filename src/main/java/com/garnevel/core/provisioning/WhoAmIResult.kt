package com.garnevel.core.provisioning

import com.garnevel.core.model.OrganizationMoneySettings

/** Result of verifying a BEARER token via whoami. */
data class WhoAmIResult(
    val accountNo: String,
    val userName: String,
    val orgName: String,
    val country: String?,
    val stores: List<TerminalStore>,
    val moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
    val tenantStatus: String = "",
)
