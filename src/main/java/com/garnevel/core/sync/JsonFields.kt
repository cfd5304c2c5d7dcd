package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode

/**
 * Reads a field under any of [names], also trying each name with the case of its first letter
 * flipped. Falls back to the node for the first name.
 */
internal fun JsonNode.anyCase(vararg names: String): JsonNode {
    for (name in names) {
        val field = path(name)
        // An exact match wins over a flipped one, and earlier names win over later ones.
        if (!field.isMissingNode) return field

        // "storeId" also tries "StoreId". An empty name throws here.
        val flipped = if (name.first().isUpperCase()) name.replaceFirstChar { it.lowercase() }
        else name.replaceFirstChar { it.uppercase() }
        val flippedField = path(flipped)
        if (!flippedField.isMissingNode) return flippedField
    }
    // Returns a missing node, never null. An empty names throws here.
    return path(names.first())
}
