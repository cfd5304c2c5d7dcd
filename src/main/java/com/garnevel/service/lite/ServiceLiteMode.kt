/*
 * Registers the service mode with the lite host and keeps one lazily built AppContainer per
 * process, which provisioning and the isProvisioned check share.
 */
package com.garnevel.service.lite

import android.content.Context
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.work.DrainScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServiceLiteMode : LiteModeEntry {
    const val ID = "service"

    override val id = "service"
    override val activity = MainActivity::class.java

    @Volatile private var held: AppContainer? = null

    /**
     * The volatile read skips the lock once the container is set, and the recheck inside
     * synchronized stops racing threads from building two; applicationContext avoids holding an
     * Activity.
     */
    fun container(context: Context): AppContainer =
        held ?: synchronized(this) { held ?: AppContainer(context.applicationContext).also { held = it } }

    override fun isProvisioned(context: Context): Boolean = container(context).provisioningStore.isProvisioned()

    override suspend fun provision(context: Context, result: ProvisionResult, progress: (String) -> Unit): String {
        val container = container(context)
        // Provisioning starts from a clean slate: wipe local data before storing the new setup.
        withContext(Dispatchers.IO) {
            container.wipeLocalData()
            container.provisioningStore.completeSetupCodeProvisioning(result)
        }
        // Runs only after the IO block returns, so setup starts from the wiped, newly stored
        // state.
        return container.finishSetup(progress)
    }

    override fun startBackground(context: Context) = DrainScheduler.schedule(context)
    override fun stopBackground(context: Context) = DrainScheduler.cancel(context)
}
