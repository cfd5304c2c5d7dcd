package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.MissingNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.math.BigDecimal

/**
 * The option menu's wire form (`Choices`) and its inverse.
 */
object DishChoicesWire {
    /**
     * Exact decimals keep a price's scale on write, so 1.50 stays 1.50 rather than being
     * normalized to 1.5.
     */
    private val mapper = ObjectMapper().setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))

    /**
     * The menu becomes the wire's `Choices`. Only complete groups and named options are written; names are
     * trimmed and prices kept exact.
     */
    fun body(groups: List<DishChoiceGroup>): ObjectNode =
        mapper.createObjectNode().apply {
            val arr = putArray("Choices")
            // A group with a blank name, or with only blank options, is dropped whole, even when
            // marked required.
            for (g in groups.filter { it.isComplete }) {
                arr.addObject().apply {
                    put("Name", g.name.trim())
                    put("Kind", if (g.pickOne) "One" else "Many")
                    put("Required", g.required)
                    val options = putArray("Options")
                    for (o in g.namedOptions) {
                        options.addObject().apply {
                            put("Name", o.name.trim())
                            // A named option whose text doesn't parse, or is negative, is still
                            // written, priced 0.
                            put("Price", o.price)
                        }
                    }
                }
            }
        }

    /**
     * The wire's `Choices` becomes the menu. Non-positive or non-numeric prices read as blank; a group with no
     * options read keeps one blank row.
     */
    fun parse(item: JsonNode): List<DishChoiceGroup> =
        item.ci("Choices").toList().map { g ->
            DishChoiceGroup(
                name = g.ci("Name").asText(""),
                pickOne = g.ci("Kind").asText("Many").equals("One", ignoreCase = true),
                required = g.ci("Required").asBoolean(false),
                options = g.ci("Options").toList().map { o ->
                    val p = o.ci("Price").takeIf { it.isNumber }?.decimalValue() ?: BigDecimal.ZERO
                    // A zero price reads back as blank text, matching a new row. toPlainString
                    // avoids exponent form: 10.00 strips to 1E+1 but shows "10", and 2.50 shows
                    // "2.5".
                    DishChoice(o.ci("Name").asText(""), if (p > BigDecimal.ZERO) p.stripTrailingZeros().toPlainString() else "")
                }.ifEmpty { listOf(DishChoice("")) },
            )
        }

    /** Field lookup: exact name first, then case-insensitive; a missing node when absent. */
    internal fun JsonNode.ci(field: String): JsonNode =
        get(field)
            ?: fieldNames().asSequence().firstOrNull { it.equals(field, ignoreCase = true) }?.let { get(it) }
            ?: MissingNode.getInstance()
}
