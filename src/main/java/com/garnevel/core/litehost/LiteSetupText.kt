/*
 * Returns setup-card strings from Android resources, picking menu or item wording by the flag
 * fixed at construction; each method is one getString call.
 */
package com.garnevel.core.litehost

import android.content.Context

/** Setup card wording: menu wording when [menu] is set, item wording otherwise. */
internal class LiteSetupText(private val context: Context, private val menu: Boolean) {
    fun getting(): String =
        context.getString(if (menu) R.string.litehost_setup_menu_getting else R.string.litehost_setup_items_getting)

    /**
     * The count is passed as the format argument of the chosen string.
     */
    fun getting(count: Int): String =
        context.getString(if (menu) R.string.litehost_setup_menu_getting_count else R.string.litehost_setup_items_getting_count, count)

    fun done(count: Int): String =
        context.getString(if (menu) R.string.litehost_setup_menu_done else R.string.litehost_setup_items_done, count)

    fun later(): String =
        context.getString(if (menu) R.string.litehost_setup_menu_later else R.string.litehost_setup_items_later)
}
