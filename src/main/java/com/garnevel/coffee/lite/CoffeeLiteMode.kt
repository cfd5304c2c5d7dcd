package com.garnevel.coffee.lite

import android.content.Context
import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.coffee.lite.work.DrainScheduler
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.provisioning.ProvisionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coffee Lite's lite-host mode: its id, its activity, provisioning and the background
 * lifecycle hooks.
 */
object CoffeeLiteMode : LiteModeEntry {

    const val ID = "coffee"

    /**
     * Matches ID; keep both values equal.
     */
    override val id: String = "coffee"

    override val activity: Class<MainActivity> = MainActivity::class.java

    /** The mode's composition root — created on first use, reused in-process thereafter. */
    fun container(context: Context): AppContainer {
        // This fast path takes no lock; @Volatile on held makes a published instance visible to
        // other threads.
        held?.let { return it }
        return synchronized(this) {
            // The check is repeated under the lock so that callers racing on first use build only
            // one container. The application context is kept, never the caller's.
            held ?: AppContainer(context.applicationContext).also { held = it }
        }
    }

    /** True once this mode's setup has completed. */
    override fun isProvisioned(context: Context): Boolean =
        container(context).provisioningStore.isProvisioned()

    /**
     * Provisions the app from a fresh setup result. The local data is wiped first, then the
     * setup is stored and [AppContainer.finishSetup] runs; returns its result.
     */
    override suspend fun provision(
        context: Context,
        result: ProvisionResult,
        progress: (String) -> Unit,
    ): String {
        val container = container(context)
        // The wipe must come before storing the result, or the new setup would be erased. Both
        // steps run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            container.wipeLocalData()
            container.provisioningStore.completeSetupCodeProvisioning(result)
        }
        // finishSetup runs on the caller's dispatcher, not IO.
        return container.finishSetup(progress)
    }

    /** The host's background-lifecycle signals only start or stop [DrainScheduler]. */
    override fun startBackground(context: Context) {
        DrainScheduler.schedule(context)
    }

    override fun stopBackground(context: Context) {
        DrainScheduler.cancel(context)
    }

    @Volatile
    private var held: AppContainer? = null
}
