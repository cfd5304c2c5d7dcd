package com.garnevel.retail.lite.apporders

import java.util.UUID

/**
 * An app order was refused. Carries the reason as the message, the
 * affected products and a status code.
 */
class LiteAppOrderRefused(
    val reason: String,
    val productIds: List<UUID> = emptyList(),
    val status: Int = 0,
) : Exception(reason)
