package com.garnevel.core.litehost

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import com.garnevel.core.appupdate.UpdateController

/**
 * Process-wide Lite host state, set once through [init].
 *
 * `combined` is true when this binary hosts more than one mode.
 */
object LiteHost {
    /**
     * Volatile so other threads see the values written by init. Reads before init see false.
     */
    @Volatile var combined: Boolean = false
        private set

    /**
     * Factory for the shared [UpdateController] — null until [init] wires one.
     */
    @Volatile private var sharedUpdate: (() -> UpdateController)? = null

    /** The Lite application context — set by [init]. */
    @Volatile private var app: Context? = null

    fun init(context: Context, combined: Boolean, updateController: (() -> UpdateController)? = null) {
        // Keeps the application context, never an activity, since this object lives for the whole
        // process.
        app = context.applicationContext
        this.combined = combined
        this.sharedUpdate = updateController
    }

    /**
     * The factory runs on every call; the result is null before init or when no factory was given.
     */
    fun sharedUpdateController(): UpdateController? = sharedUpdate?.invoke()

    /**
     * The app's own version identity (`versionCode`/`versionName`); 0 and an
     * empty name when it can't be read.
     */
    val versionCode: Int
        get() = packageVersion()?.first ?: 0

    val versionName: String
        get() = packageVersion()?.second ?: ""

    private fun packageVersion(): Pair<Int, String>? {
        val context = app ?: return null
        // Any lookup failure, such as a missing package, becomes null, which the getters report as
        // 0 and "".
        return runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // toInt keeps only the low 32 bits, so the versionCodeMajor part of the long code is
            // dropped.
            val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt()
            else @Suppress("DEPRECATION") info.versionCode
            code to (info.versionName ?: "")
        }.getOrNull()
    }

    /**
     * Storage name for [legacyName] in mode [modeId], scoped according to
     * whether this binary is combined (see [LiteStorageNames]).
     */
    fun scoped(modeId: String, legacyName: String): String {
        return LiteStorageNames.scoped(combined, modeId, legacyName)
    }

    /**
     * Restarts the app's launch activity in a fresh task.
     */
    fun openStart(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // CLEAR_TASK only works together with NEW_TASK; it removes the existing task so the launch
        // activity becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    /**
     * In the combined install setup belongs to the host: a mode that is not set up yet hands
     * over to the host's start, whose welcome signs the shop up or sets the device up.
     */
    fun openHostSetup(context: Context) {
        openStart(context)
    }

    /**
     * Intent extra key for the sign-up PIN.
     */
    const val EXTRA_SIGN_UP_PIN = "khaidlite.signUpPin"

    /**
     * Retail mode identifier.
     */
    const val RETAIL = "retail"
}
