package com.garnevel.retail.lite.host

import android.app.Activity
import android.content.Context
import com.garnevel.core.designsystem.theme.KhaiDApp
import com.garnevel.core.litehost.LiteModeContext
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.litehost.LiteModes
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.feature.waiter.WaiterAppConfig
import com.garnevel.feature.waiter.WaiterFlavor
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.retail.lite.AppConfig
import com.garnevel.retail.lite.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A waiter lite mode: owns the waiter's dependency container and provisions it from a setup code.
 */
abstract class WaiterMode(
    final override val id: String,
    final override val activity: Class<out Activity>,
    private val terminalMode: String,
    private val flavor: WaiterFlavor,
) : LiteModeEntry {

    /** Built once, on first use. */
    @Volatile private var held: WaiterContainer? = null

    /**
     * Double-checked locking. The volatile read skips the lock once the container is built, and
     * the second check inside the lock stops two first callers from each building one.
     */
    fun container(context: Context): WaiterContainer =
        held ?: synchronized(this) {
            held ?: WaiterContainer(
                LiteModeContext.forMode(context, id),
                WaiterAppConfig(
                    terminalMode,
                    flavor,
                    AppConfig.defaultServerUrl,
                    "",
                    217686189,
                    "1.1.135",
                    "garnevel.waiter.prefs",
                    KhaiDApp.Waiter,
                    R.drawable.ic_launcher_foreground,
                    R.string.app_name,
                    AppConfig.distribution,
                ),
            ).also { held = it }
        }

    override fun isProvisioned(context: Context) =
        container(context).provisioningStore.isProvisioned()

    // No background work in this mode.
    override fun startBackground(context: Context) {}
    override fun stopBackground(context: Context) {}

    /**
     * Provisions this mode from a setup code: wipes local data, completes provisioning and
     * refreshes the tenant context, then seeds the menu from the setup database.
     */
    override suspend fun provision(
        context: Context,
        result: ProvisionResult,
        progress: (String) -> Unit,
    ): String {
        // Rejects a setup code for another mode before anything is wiped, so a wrong code leaves
        // existing data untouched.
        require(LiteModes.idFor(result.terminalMode) == id) {
            "Setup code is for another mode"
        }
        val container = container(context)
        // Order matters: local data is wiped before the new provisioning is stored, and the tenant
        // context is refreshed only after that.
        withContext(Dispatchers.IO) {
            container.wipeLocalData()
            container.provisioningStore.completeSetupCodeProvisioning(result)
            container.refreshTenantContext()
        }
        // Once this point is reached provisioning has already succeeded, so a seed failure only
        // changes the message and never fails the call.
        return try {
            // A null seed count is reported as 0 products.
            val products = container.seedFromSetupDatabase(progress) ?: 0
            "Setup complete -- $products products"
        } catch (e: Throwable) {
            // Provisioning is already complete here; only the menu seed failed.
            "Setup complete (menu will sync shortly)"
        }
    }
}
