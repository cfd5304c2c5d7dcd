package com.garnevel.core.provisioning

/**
 * Key names for the values kept in the [SecureStore].
 */
object SecureKeys {
    /**
     * These strings are the stored keys themselves, so each must stay unique. Renaming one leaves
     * values saved under the old string unread.
     */
    const val ApiToken = "api-token"
    const val DeviceId = "device-id"
    const val TerminalMode = "pos-terminal-mode"
    const val BaseUrl = "base-url"
    // Tenant and device display identity.
    const val OrganizationName = "organization-name"
    const val DeviceNo = "device-no"
    const val DeviceName = "device-name"
    const val StoreId = "store-id"
    const val StoreName = "store-name"
    const val StoreCode = "store-code"
    const val AccountNo = "account-no"
    const val DeviceStatus = "device-status"
    const val TenantStatus = "tenant-status"
    const val UserName = "user-name"
    // Operator display language.
    const val Language = "language"
    // Store country, used for money formatting.
    const val Country = "country"
    // Store money preferences.
    const val MoneySettings = "money-settings"
    // Marker that setup has been completed.
    const val SetupComplete = "setup-complete"
    // The resumable count session.
    const val CountSession = "count-session"
    const val SupersededStockTakeCount = "superseded-stocktake-count"
    // The device's held counts.
    const val HeldCounts = "held-counts"
    // Where the next launch should go.
    const val LaunchScreen = "launch-screen"
    const val LaunchEmployeeId = "launch-employee-id"
    const val LaunchReturnTo = "launch-return-to"
}
