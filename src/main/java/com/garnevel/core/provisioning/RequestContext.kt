/*
 * Exposes provisioned identity and money settings through getters that read the SecureStore again
 * on every access, so provisioning writes show up without rebuilding this object.
 */
package com.garnevel.core.provisioning

import com.garnevel.core.model.OrganizationMoneySettings
import java.util.UUID

/**
 * Per-request identity values, read from the [SecureStore] that provisioning writes.
 */
class RequestContext(private val store: SecureStore) {
    /**
     * Missing values read as empty strings here, and the UUID getters throw on malformed ids.
     */
    val accountNo: String get() = store.get("account-no").orEmpty()
    val userName: String get() = store.get("user-name").orEmpty()
    val country: String? get() = store.get("country")
    val moneySettings: OrganizationMoneySettings get() =
        com.garnevel.core.provisioning.MoneySettingsCodec.decode(store.get("money-settings"))
    val storeId: UUID? get() = store.get("store-id")?.let(UUID::fromString)
    val deviceId: UUID? get() = store.get("device-id")?.let(UUID::fromString)
    val terminalMode: String? get() = store.get("pos-terminal-mode")
}
