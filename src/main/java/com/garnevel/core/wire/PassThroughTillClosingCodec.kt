/*
 * Turns a JSON policy string into a PassThroughTillClosingPolicy, or returns null when the input
 * is null, blank, unparseable or not a JSON object. Keys are looked up case-insensitively through
 * getFieldIgnoreCase. Each small JsonNode helper maps a wrong-typed or absent value to a default,
 * an empty string or null instead of failing. Account and discontinued-supplier entries without a
 * parseable supplierId are dropped rather than aborting the decode.
 */
package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.model.PassThroughAccountMode
import com.garnevel.core.model.PassThroughClosingAccount
import com.garnevel.core.model.PassThroughInactiveSupplier
import com.garnevel.core.model.PassThroughPhotoRequirement
import com.garnevel.core.model.PassThroughTillClosingPolicy

import java.math.BigDecimal
import java.util.UUID

object PassThroughTillClosingCodec {

    private val mapper = ObjectMapper()

    fun decode(json: String?): PassThroughTillClosingPolicy? {
        if (json.isNullOrBlank()) return null
        // Malformed JSON is swallowed here, so callers get the same null as for a missing policy.
        val root = runCatching { mapper.readTree(json) }.getOrNull()
        if (root == null || !root.isObject) return null

        // Only real JSON booleans count. A string such as "true" falls back to the default, which
        // is true for blindEntry and false for the other two.
        val enabled = root.getFieldIgnoreCase("enabled").boolOr(false)
        val blind = root.getFieldIgnoreCase("blindEntry").boolOr(true)
        val warnLowBalance = root.getFieldIgnoreCase("warnLowBalance").boolOr(false)

        val accounts = root.getFieldIgnoreCase("accounts").items().mapNotNull { it.toAccount() }

        val discontinued = root.getFieldIgnoreCase("discontinuedSuppliers")
            .items()
            .mapNotNull { n ->
                val id = n.uuidOrNull("supplierId") ?: return@mapNotNull null
                PassThroughInactiveSupplier(id, n.getFieldIgnoreCase("name").textOrEmpty())
            }

        return PassThroughTillClosingPolicy(
            enabled = enabled,
            blindEntry = blind,
            warnLowBalance = warnLowBalance,
            accounts = accounts,
            discontinuedSuppliers = discontinued,
        )
    }

    // Tolerant parse: case-insensitive keys, enums parsed by name with defaults.
    private fun JsonNode.toAccount(): PassThroughClosingAccount? {
        val supplierId = this.uuidOrNull("supplierId") ?: return null
        return PassThroughClosingAccount(
            supplierId = supplierId,
            name = this.getFieldIgnoreCase("name").textOrEmpty(),
            code = this.getFieldIgnoreCase("code").textOrEmpty(),
            mode = this.getFieldIgnoreCase("mode").enumOr(PassThroughAccountMode.Prepaid),
            photo = this.getFieldIgnoreCase("photo").enumOr(PassThroughPhotoRequirement.Optional),
            lowBalanceThreshold = this.getFieldIgnoreCase("lowBalanceThreshold").decimalOrNull(),
            creditLimit = this.getFieldIgnoreCase("creditLimit").decimalOrNull(),
        )
    }

    /**
     * Matches by trimmed, case-insensitive name, so " prepaid " gives Prepaid. Non-text values and
     * unknown names give the default.
     */
    private inline fun <reified E : Enum<E>> JsonNode.enumOr(default: E): E {
        if (!isTextual) return default
        val name = asText().trim()
        return enumValues<E>().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: default
    }

    /**
     * A missing or non-array field yields an empty list, so an absent array decodes as no entries.
     */
    private fun JsonNode.items(): List<JsonNode> =
        if (isArray) this.toList() else emptyList()

    private fun JsonNode.boolOr(default: Boolean): Boolean =
        if (isBoolean) asBoolean() else default

    private fun JsonNode.textOrEmpty(): String =
        if (isNull || isMissingNode) "" else asText("")

    /**
     * Accepts numbers and numeric strings, e.g. " 12.50 " becomes 12.50. Anything else, including
     * a missing node, is null.
     */
    private fun JsonNode.decimalOrNull(): BigDecimal? = when {
        isNumber -> decimalValue()
        isTextual -> asText().trim().toBigDecimalOrNull()
        else -> null
    }

    private fun JsonNode.uuidOrNull(field: String): UUID? {
        val n = this.getFieldIgnoreCase(field)
        if (!n.isTextual) return null
        return runCatching { UUID.fromString(n.asText()) }.getOrNull()
    }

    /**
     * Returns the value of the first key, in field order, that matches. On no match it returns
     * MissingNode instead of null, so the type checks in the helpers above can run on the result
     * directly.
     */
    private fun JsonNode.getFieldIgnoreCase(name: String): JsonNode {
        for (entry in fields()) {
            if (entry.key.equals(name, ignoreCase = true)) return entry.value
        }
        return MissingNode.getInstance()
    }
}
