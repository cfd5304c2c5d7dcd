package com.garnevel.retail.lite.host

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.garnevel.coffee.lite.CoffeeLiteMode
import com.garnevel.core.litehost.LiteModeEntry
import com.garnevel.core.litehost.LiteModes
import com.garnevel.core.litehost.LiteStorageNames
import com.garnevel.fullservice.lite.FnbLiteMode
import com.garnevel.mixedrice.lite.CampurLiteMode
import com.garnevel.qsr.lite.QsrLiteMode
import com.garnevel.service.lite.ServiceLiteMode
import java.io.File

/**
 * Lite Router — the single shared entry point for KhaidLite's modes.
 *
 * A signed-up store lands in [RetailLiteMode] (the default "door") and can
 * open the other modes from its menu. The chosen mode is persisted here.
 *
 * This object is intentionally thin: it owns only the *routing map* and the
 * *which mode is active* persistence.
 */
object LiteRouter {

    /**
     * Core built-ins in registration order (Retail first so plain signup
     * always lands there).
     */
    private val defaultEntries: List<LiteModeEntry> = listOf(
        RetailLiteMode,
        FnbLiteMode,
        CampurLiteMode,
        QsrLiteMode,
        CoffeeLiteMode,
        ServiceLiteMode,
        WaiterLiteMode,
        CampurWaiterLiteMode,
        CountLiteMode,
        ReceiveLiteMode,
        AuditLiteMode,
        ShelfLiteMode,
    )

    /** Mutable routing map; starts as the core built-in set. */
    var entries: List<LiteModeEntry> = defaultEntries

    /** Restore the unmodified core built-in mode set (drops any registered extras). */
    fun resetEntries() {
        entries = defaultEntries
    }

    /**
     * With duplicate ids, the first one in the list wins.
     */
    fun entry(id: String): LiteModeEntry? = entries.firstOrNull { it.id == id }

    /** Map a terminal mode to its router entry. */
    fun forTerminalMode(terminalMode: String): LiteModeEntry? = LiteModes.idFor(terminalMode)?.let(::entry)

    /**
     * If no entry has id "retail", the first entry stands in; an empty entries list makes this
     * throw.
     */
    private fun retail(): LiteModeEntry = entry("retail") ?: entries.first()

    /** The mode chosen the last time the store used the host, or `retail` by default. */
    fun activeId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null) ?: "retail"

    /**
     * A stored id that no longer matches any entry (for example after resetEntries drops an extra)
     * resolves to Retail.
     */
    fun active(context: Context): LiteModeEntry = entry(activeId(context)) ?: retail()

    /**
     * True if the store has completed sign-up in ANY of this app's modes
     * (not just `retail`), as reported by [LiteModeEntry.isProvisioned].
     */
    fun anyProvisioned(context: Context): Boolean =
        entries.any { it.isProvisioned(context) }

    /** Persist [entry] as the active mode and ensure its background service runs. */
    fun setActive(context: Context, entry: LiteModeEntry) {
        val app = context.applicationContext ?: context
        // commit() writes synchronously, so the new mode is on disk before any activity is started
        // or finished. Its result is not checked.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, entry.id).commit()
        // Stop the other non-Retail modes' background services; failures are ignored.
        entries.filter { it.id != entry.id && it.id != "retail" }.forEach {
            runCatching { it.stopBackground(app) }
        }
        // Start whichever services the new mode declares; failures are ignored.
        runCatching { entry.startBackground(app) }
    }

    /**
     * Programmatic Back: true = navigated to a provisioned mode's activity
     * (caller must swallow Back); false = Retail/unprovisioned, caller
     * finishes normally.
     */
    fun routeAway(activity: Activity): Boolean {
        val context = activity as Context
        val id = activeId(context)
        val active = entry(id)
        if (id != "retail" && active != null && active.isProvisioned(context)) {
            open(activity, active, signUpPin = null)
            return true
        }
        // A signed-up Retail door outranks any other mode; otherwise fall
        // back to the first mode that still has credential files on disk
        // and is provisioned.
        if (!retail().isProvisioned(context)) {
            // Entries are checked in list order, so the earliest qualifying mode wins. A mode
            // needs both a credential file and isProvisioned to qualify.
            entries.firstOrNull {
                it.id != "retail" &&
                    hasCredentialFile(context, it.id) &&
                    it.isProvisioned(context)
            }?.let {
                open(activity, it, signUpPin = null)
                return true
            }
        }
        // Self-heal a stale selection back to Retail.
        if (id != "retail") setActive(context, retail())
        return false
    }

    /**
     * True if this mode's credential namespace has ANY credential file
     * currently present in app-private SharedPreferences storage.
     */
    private fun hasCredentialFile(context: Context, modeId: String): Boolean {
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        val names = listOf(
            "garnevel-secure", "garnevel-secure-fallback",
            "garnevel-stockops-secure", "garnevel-stockops-secure-fallback",
        )
        // The file names depend on LiteStorageNames.scoped for this mode id, so each mode is
        // checked only against its own files.
        return names.any { name ->
            File(prefsDir, LiteStorageNames.scoped(true, modeId, name) + ".xml").isFile
        }
    }

    /**
     * Hand the store to [entry]'s activity. Without an Activity behind
     * [context], the mode is activated and launched in a fresh task.
     * Returns false when [entry] is Retail.
     */
    fun handOver(context: Context, entry: LiteModeEntry, signUpPin: String?): Boolean {
        val activity = context.findActivity()
        if (activity != null) {
            open(activity, entry, signUpPin)
        } else {
            setActive(context, entry)
            if (entry.id != "retail") {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
                // context. CLEAR_TASK drops whatever task was already running.
                val intent = Intent(context, entry.activity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                if (signUpPin != null) intent.putExtra("khaidlite.signUpPin", signUpPin)
                context.startActivity(intent)
            }
        }
        // Retail counts as not handed over even when an Activity was found.
        return entry.id != "retail"
    }

    /**
     * Switch to [entry] and open its activity (or stay, for Retail).
     * [signUpPin], if non-null, is forwarded to the mode's activity as an
     * extra. For non-Retail modes the host finishes itself after launching.
     */
    fun open(activity: Activity, entry: LiteModeEntry, signUpPin: String? = null) {
        val context = activity as Context
        setActive(context, entry)
        // setActive has already run, so choosing Retail is persisted even though nothing is
        // launched.
        if (entry.id == "retail") return
        val launch = Intent(context, entry.activity).apply {
            if (signUpPin != null) putExtra("khaidlite.signUpPin", signUpPin)
        }
        activity.startActivity(launch)
        // Finishing after the launch keeps the host off the back stack behind the mode.
        activity.finish()
    }

    private const val PREFS = "khaidlite.router"
    private const val KEY_MODE = "mode"
}

/**
 * Walk the [ContextWrapper] chain to the host [Activity], or null if [this]
 * isn't UI-attached (e.g. the Application context).
 */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        // A context that is neither an Activity nor a ContextWrapper ends the walk with null.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
