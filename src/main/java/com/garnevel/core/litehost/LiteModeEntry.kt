package com.garnevel.core.litehost

import android.app.Activity
import android.content.Context
import com.garnevel.core.provisioning.ProvisionResult

/**
 * What a mode must provide for the combined install to embed it.
 */
interface LiteModeEntry {

    /** Stable id; see LiteModes. */
    val id: String

    /** The mode's entry activity. */
    val activity: Class<out Activity>

    /** True once this mode has everything it needs and can run on its own. */
    fun isProvisioned(context: Context): Boolean

    /**
     * First use: provision from the composed sync result, reporting progress
     * messages along the way.
     */
    suspend fun provision(context: Context, result: ProvisionResult, progress: (String) -> Unit): String

    /** Start this mode's background work. */
    fun startBackground(context: Context)

    /** Stop this mode's background work. */
    fun stopBackground(context: Context)
}
