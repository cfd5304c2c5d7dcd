package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.JsonNode
import java.util.UUID

/**
 * Online flags for one product.
 *
 * [soldOutMarked], [dailyCount] and [leftToday] are null when the item does not
 * carry them as a boolean or a number.
 */
data class OnlineFlags(
    val productId: UUID,
    val online: Boolean,
    val soldOutToday: Boolean,
    val restricted: Boolean,
    val freeOnPurpose: Boolean = false,
    val needsPriceCheck: Boolean = false,
    val soldOutMarked: Boolean? = null,
    val dailyCount: Int? = null,
    val leftToday: Int? = null,
) {
    companion object {
        /** Returns null when `ProductId` is missing or not a UUID. */
        fun of(item: JsonNode): OnlineFlags? {
            // A ProductId that UUID.fromString rejects gives null instead of throwing, just as a
            // missing ProductId does.
            val id = LiteMenuWire.field(item, "ProductId")?.asText()
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                ?: return null
            // A missing plain flag reads as false. The last three stay null unless the value is a
            // JSON boolean or number, so "absent" stays distinct from false or 0.
            return OnlineFlags(
                productId = id,
                online = LiteMenuWire.field(item, "Online")?.asBoolean(false) ?: false,
                soldOutToday = LiteMenuWire.field(item, "SoldOutToday")?.asBoolean(false) ?: false,
                restricted = LiteMenuWire.field(item, "Restricted")?.asBoolean(false) ?: false,
                freeOnPurpose = LiteMenuWire.field(item, "FreeOnPurpose")?.asBoolean(false) ?: false,
                needsPriceCheck = LiteMenuWire.field(item, "NeedsPriceCheck")?.asBoolean(false) ?: false,
                soldOutMarked = LiteMenuWire.field(item, "SoldOutMarked")?.takeIf { it.isBoolean }?.asBoolean(),
                dailyCount = LiteMenuWire.field(item, "DailyCount")?.takeIf { it.isNumber }?.asInt(),
                leftToday = LiteMenuWire.field(item, "LeftToday")?.takeIf { it.isNumber }?.asInt(),
            )
        }
    }
}
