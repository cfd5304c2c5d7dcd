/*
 * Stores a per-product free flag in private SharedPreferences named via LiteHost.scoped from
 * modeId; IDs are lowercased on both read and write, so differently cased IDs share one flag.
 */
package com.garnevel.core.litehost

import android.content.Context

class PrefsLiteFreeItems(context: Context, modeId: String) : LiteFreeItems {
    private val prefs = context.applicationContext.getSharedPreferences(
        LiteHost.scoped(modeId, "khaidlite.free_items"),
        Context.MODE_PRIVATE,
    )

    override fun isFree(productId: String): Boolean =
        prefs.getBoolean(productId.lowercase(), false)

    override fun markFree(productId: String) {
        // apply() saves in the background and reports no failure.
        prefs.edit().putBoolean(productId.lowercase(), true).apply()
    }
}
