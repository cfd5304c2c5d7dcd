/*
 * Registers the fnb mode with the lite host by exposing its id and activity, lazily creating one
 * process-wide AppContainer, and routing provisioning and background work through that container
 * and DrainScheduler. In provision, the wipe and the store run on the IO dispatcher, and
 * finishSetup runs only after both are done.
 */
package com.garnevel.fullservice.lite

import android.content.Context

import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.work.DrainScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * fnb-lite's mode entry: its id, activity, container, provisioning and
 * background work.
 */
object FnbLiteMode : LiteModeEntry {

    const val ID = "fnb"

    @Volatile
    private var held: AppContainer? = null

    /** Get-or-create this mode's container (one per process). */
    fun container(context: Context): AppContainer =
        held ?: synchronized(this) {
            held ?: AppContainer(context.applicationContext).also { held = it }
        }

    override val id: String = ID

    override fun isProvisioned(context: Context): Boolean =
        container(context).provisioningStore.isProvisioned()

    override val activity: Class<MainActivity> = MainActivity::class.java

    override suspend fun provision(
        context: Context,
        result: ProvisionResult,
        progress: (String) -> Unit,
    ): String {
        // Wipe the local data first, then store the new provisioning.
        val c = container(context)
        withContext(Dispatchers.IO) {
            c.wipeLocalData()
            c.provisioningStore.completeSetupCodeProvisioning(result)
        }
        // This runs after the IO block returns, so setup sees the newly stored provisioning, and
        // its string becomes provision's result.
        return c.finishSetup(progress)
    }

    override fun startBackground(context: Context) {
        DrainScheduler.schedule(context)
    }

    override fun stopBackground(context: Context) {
        DrainScheduler.cancel(context)
    }
}
