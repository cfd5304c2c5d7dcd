package com.garnevel.core.provisioning

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A shop's storefront as reported by the server, also kept as this device's cached copy.
 */
data class ShopStorefront(
    val storeId: String?,
    val shopName: String,
    val slug: String?,
    /** The shareable shop link; null when there is none. */
    val url: String?,
    val appOrders: Boolean,
    val webMenu: Boolean,
    /** Why no link is available, e.g. [MISSING_NO_HOST]. */
    val missing: String?,
) {
    /**
     * Keys are written in PascalCase, which fromJson still reads because its lookup ignores case.
     * Null fields become JSON null, which text() reads back as null.
     */
    fun toJson(): String = MAPPER.createObjectNode().apply {
        put("StoreId", storeId); put("ShopName", shopName); put("Slug", slug)
        put("Url", url); put("AppOrders", appOrders); put("WebMenu", webMenu)
        put("Missing", missing)
    }.toString()

    companion object {
        private val MAPPER = ObjectMapper()

        // Matched with exact, case-sensitive equality in ShareShopRules.
        const val MISSING_NO_HOST = "NoStorefrontHost"
        const val MISSING_APP_ORDERS_OFF = "AppOrdersOff"

        /** Parses a payload with case-insensitive keys; null when it is not a JSON object or fails to parse. */
        fun fromJson(body: String): ShopStorefront? = runCatching {
            val node = MAPPER.readTree(body)
            // This rejects arrays, scalars and empty input, which may come back as null or as a
            // non-object node.
            if (node == null || !node.isObject) return@runCatching null
            // Malformed JSON throws inside runCatching and ends as null rather than an exception.
            ShopStorefront(
                storeId = node.text("storeId"),
                shopName = node.text("shopName").orEmpty(),
                slug = node.text("slug"),
                // Only an http/https url is kept.
                url = node.text("url")?.takeIf { isWebUrl(it) },
                appOrders = node.findIgnoreCase("appOrders").asBoolean(false),
                webMenu = node.findIgnoreCase("webMenu").asBoolean(false),
                missing = node.text("missing"),
            )
        }.getOrNull()

        /** True only for an absolute url whose scheme is http or https. */
        internal fun isWebUrl(value: String): Boolean {
            val httpUrl = value.toHttpUrlOrNull() ?: return false
            return httpUrl.scheme == "https" || httpUrl.scheme == "http"
        }

        private fun JsonNode.text(field: String): String? {
            val n = findIgnoreCase(field)
            // Blank or non-text values read as null. For example, "shopName": 5 gives shopName "".
            return if (n.isTextual) n.asText().takeIf { it.isNotBlank() } else null
        }

        // Scans every field, and the first case-insensitive match wins. Returning MissingNode
        // instead of null lets callers use isTextual or asBoolean(false) directly.
        private fun JsonNode.findIgnoreCase(field: String): JsonNode =
            fields().asSequence()
                .firstOrNull { it.key.equals(field, ignoreCase = true) }
                ?.value ?: MissingNode.getInstance()
    }
}
