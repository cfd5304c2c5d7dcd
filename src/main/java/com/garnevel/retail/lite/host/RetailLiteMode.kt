/*
 * Connects the retail app to the lite-mode host, reaching its container through the application
 * object for each call except background start and stop.
 */
package com.garnevel.retail.lite.host

import android.content.Context
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.retail.lite.MainActivity
import com.garnevel.retail.lite.RetailApp
import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.work.DrainScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retail lite mode. Provisioning wipes local data, stores the setup-code
 * result, then lets the app container finish setup.
 */
object RetailLiteMode : LiteModeEntry {
    override val id = "retail"
    override val activity = MainActivity::class.java

    /**
     * Casts the application context to RetailApp, so any other application class throws
     * ClassCastException.
     */
    fun container(context: Context): AppContainer =
        (context.applicationContext as RetailApp).container

    override fun isProvisioned(context: Context) =
        container(context).provisioningStore.isProvisioned()

    override suspend fun provision(
        context: Context,
        result: ProvisionResult,
        progress: (String) -> Unit,
    ): String {
        val container = container(context)
        // Wiping comes before storing so the new result is not erased; both finish before
        // finishSetup runs on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            container.wipeLocalData()
            container.provisioningStore.completeSetupCodeProvisioning(result)
        }
        return container.finishSetup(progress)
    }

    override fun startBackground(context: Context) = DrainScheduler.schedule(context)

    /**
     * Cancels no scheduled work, unlike the stock-based modes.
     */
    override fun stopBackground(context: Context) = Unit
}
