package com.garnevel.core.provisioning

import com.garnevel.core.model.OrganizationMoneySettings

/** Result of a terminal money-settings lookup. */
data class TerminalMoneySettingsResult(
    val accountNo: String,
    val country: String?,
    val moneySettings: OrganizationMoneySettings,
    val tenantStatus: String = "",
)
