package com.garnevel.retail.lite.host

import android.app.Activity
import android.content.Context
import androidx.work.WorkManager
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.litehost.LiteModes
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.core.provisioning.ProvisioningStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared flow for stock-based lite modes: provisioning checks that the setup
 * code belongs to this mode, wipes local data, stores the result and refreshes
 * the tenant context; stopping cancels the mode's unique work by name.
 */
abstract class StockLiteMode(
    final override val id: String,
    final override val activity: Class<out Activity>,
    private val store: (Context) -> ProvisioningStore,
    private val wipe: (Context) -> Unit,
    private val refresh: (Context) -> Unit,
    private val schedule: (Context) -> Unit,
    private vararg val workNames: String,
) : LiteModeEntry {
    override fun isProvisioned(context: Context) = store(context).isProvisioned()

    override suspend fun provision(
        context: Context,
        result: ProvisionResult,
        progress: (String) -> Unit,
    ): String {
        // Checked before any wipe, so a code for another mode throws IllegalArgumentException and
        // leaves existing data and credentials untouched.
        require(LiteModes.idFor(result.terminalMode) == id) { "Setup code is for another mode" }
        withContext(Dispatchers.IO) {
            // Clear the previous install's local data before storing the new credentials.
            wipe(context)
            store(context).completeSetupCodeProvisioning(result)
            // Runs only after the new result is stored, so the refresh sees the new credentials.
            refresh(context)
        }
        return "Setup complete"
    }

    override fun startBackground(context: Context) = schedule(context)

    /**
     * Cancels each unique work name passed in; with no names, nothing is cancelled, and a name
     * with no queued work is skipped without error.
     */
    override fun stopBackground(context: Context) =
        workNames.forEach { WorkManager.getInstance(context).cancelUniqueWork(it) }
}
