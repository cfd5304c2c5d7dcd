package com.garnevel.core.litehost

/** Names a Lite host's storage so till modes combined in one app keep separate stores.
 *
 *  The prefix is the till mode. The "retail" mode keeps the bare names. */
internal object LiteStorageNames {

    /** Scope [legacyName] to [modeId], or return it untouched for a host that does not combine. */
    fun scoped(combined: Boolean, modeId: String, legacyName: String): String {
        if (!combined || modeId == "retail") return legacyName
        // For example, mode "cafe" with "orders" gives "cafe_orders".
        return "${modeId}_$legacyName"
    }
}
