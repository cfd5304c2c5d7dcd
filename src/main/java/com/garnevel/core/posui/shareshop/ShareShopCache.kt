package com.garnevel.core.posui.shareshop

import android.content.Context
import android.content.SharedPreferences

import com.garnevel.core.provisioning.ShopStorefront

import java.security.MessageDigest

/**
 * Disk cache of the last storefront, scoped per share link so a
 * different store never bleeds through.
 */
internal class ShareShopCache(context: Context, source: ShareShopSource) {

    /**
     * The application context avoids holding on to an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("garnevel_share_shop", Context.MODE_PRIVATE)

    /** Stable per-link key: hashed so the raw token never sits on disk. */
    private val key = "link-" + digest(
        "${source.baseUrl.trimEnd('/')}|${source.token}|${source.storeId.orEmpty()}",
    )

    /**
     * Null when nothing is stored for this link, including after another link's save cleared it.
     */
    fun load(): ShopStorefront? =
        prefs.getString(key, null)?.let { ShopStorefront.fromJson(it) }

    /** Persists [storefront], replacing any previously cached link. */
    fun save(storefront: ShopStorefront) {
        // clear() drops every other link's entry first, so at most one storefront is ever kept on
        // disk.
        prefs.edit().clear().putString(key, storefront.toJson()).apply()
    }

    private fun digest(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // 12 of 32 bytes, two hex digits each: a 24-character key.
        return bytes.take(12).joinToString("") { "%02x".format(it) }
    }
}
