package com.garnevel.mixedrice.lite

import android.content.Context
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.work.DrainScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The nasi campur (mixed-rice) Lite bundle's [LiteModeEntry], backed by the
 * composition [AppContainer].
 */
object CampurLiteMode : LiteModeEntry {

    /** Stable id of this bundle. */
    const val ID = "campur"

    override val id: String = ID

    override val activity: Class<MainActivity> = MainActivity::class.java

    // Process-wide container, built lazily once (double-checked locking).
    @Volatile
    private var held: AppContainer? = null

    fun container(context: Context): AppContainer = held ?: synchronized(this) {
        // Holds the application context, so the process-wide container never keeps an activity
        // alive.
        held ?: AppContainer(context.applicationContext).also { held = it }
    }

    override fun isProvisioned(context: Context): Boolean =
        container(context).provisioningStore.isProvisioned()

    override suspend fun provision(
        context: Context,
        result: ProvisionResult,
        progress: (String) -> Unit,
    ): String {
        val container = container(context)
        // Both steps run off the main thread; the wipe must come first or it would erase the
        // provisioning just stored.
        withContext(Dispatchers.IO) {
            container.wipeLocalData() // clear local data before storing the new provisioning
            container.provisioningStore.completeSetupCodeProvisioning(result)
        }
        // Runs after the IO block returns, on the caller's dispatcher.
        return container.finishSetup(progress)
    }

    /**
     * Also called by NasiCampurApp at process start, so scheduling must tolerate repeated calls.
     */
    override fun startBackground(context: Context) = DrainScheduler.schedule(context)

    override fun stopBackground(context: Context) = DrainScheduler.cancel(context)
}
