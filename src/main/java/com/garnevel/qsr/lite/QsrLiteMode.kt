/*
 * Supplies the qsr launcher entry around one lazily built, process-wide AppContainer that serves
 * the provisioning check, setup and drain scheduling. Provisioning wipes local data and stores the
 * result on the IO dispatcher, then runs finishSetup.
 */
package com.garnevel.qsr.lite

import android.content.Context
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.qsr.lite.di.AppContainer
import com.garnevel.qsr.lite.work.DrainScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `qsr` launcher entry.
 *
 * Lifecycle: each call to [container] returns the same instance for the process lifetime.
 */
object QsrLiteMode : LiteModeEntry {
    const val ID: String = "qsr"

    override val id: String = "qsr"
    override val activity: Class<MainActivity> = MainActivity::class.java

    @Volatile private var held: AppContainer? = null

    /**
     * Double-checked locking: the volatile read skips the lock once a container is set, and the
     * second check inside synchronized stops two racing threads from each building one.
     */
    fun container(context: Context): AppContainer = held ?: synchronized(this) {
        held ?: AppContainer(context.applicationContext).also { held = it }
    }

    override fun isProvisioned(context: Context): Boolean =
        container(context).provisioningStore.isProvisioned()

    override suspend fun provision(
        context: Context,
        result: ProvisionResult,
        progress: (String) -> Unit,
    ): String {
        val c = container(context)
        // Wiping before storing the result keeps the fresh provisioning from being erased.
        withContext(Dispatchers.IO) {
            c.wipeLocalData()
            c.provisioningStore.completeSetupCodeProvisioning(result)
        }
        return c.finishSetup(progress)
    }

    override fun startBackground(context: Context) = DrainScheduler.schedule(context)

    override fun stopBackground(context: Context) = DrainScheduler.cancel(context)
}
