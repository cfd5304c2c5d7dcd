package com.garnevel.core.model

import java.util.UUID

/**
 * The till-closing setup, stored under [SETTING_KEY]: whether it is enabled, blind entry,
 * the low-balance warning flag, the accounts to declare and the discontinued suppliers.
 */
data class PassThroughTillClosingPolicy(
    val enabled: Boolean = false,
    val blindEntry: Boolean = true,
    val warnLowBalance: Boolean = false,
    val accounts: List<PassThroughClosingAccount> = emptyList(),
    val discontinuedSuppliers: List<PassThroughInactiveSupplier> = emptyList(),
) {
    /** The account set that gates close; enabled=false skips every check. */
    val requiredAccounts: List<PassThroughClosingAccount> get() = if (enabled) accounts else emptyList()

    /** Discontinued supplier names keyed by supplier id. */
    val inactiveSuppliers: Map<UUID, String>
        get() = discontinuedSuppliers.associate { it.supplierId to it.name }

    companion object {
        /**
         * Settings are stored under this exact string, so it must stay stable for saved policies
         * to be found.
         */
        const val SETTING_KEY: String = "device.pass-through.till-closing"
    }
}
