package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Dish-editor logic for Menu Lite: validation, code handling and the JSON
 * payloads written for creates, edits and trashing. Kept out of the UI so it
 * is deterministic and unit-testable.
 *
 * Rules this owns:
 *  - `Code` is the join key: every edit carries the `Code` the client knew;
 *    a create without a barcode gets a generated code via [nextGeneratedCode].
 *  - A user-typed barcode displaces the generated code; it is never both at
 *    once — see [codeToSave].
 */
object DishForm {
    /**
     * Exact BigDecimals keep the scale of prices put into nodes, so 12.50 is written as 12.50
     * rather than being normalized to 12.5.
     */
    private val mapper: ObjectMapper =
        ObjectMapper().setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))

    /** Accepted price range, inclusive: [0.01, 999999.99]. */
    private val MIN_PRICE: BigDecimal = BigDecimal("0.01")
    private val MAX_PRICE: BigDecimal = BigDecimal("999999.99")

    /** `LS-` + a 1-9 digit counter — the shape [nextGeneratedCode] mints and
     *  [isGeneratedCode] recognizes. */
    private val GENERATED: Regex = Regex("^LS-(\\d{1,9})$", RegexOption.IGNORE_CASE)

    /**
     * Pure validation. null ⇒ valid. An empty price is
     * [DishFormError.PriceRequired]; one that doesn't parse as a number is
     * [DishFormError.PriceInvalid]; one outside the accepted range is
     * [DishFormError.PriceOutOfRange].
     */
    fun validate(name: String, priceText: String): DishFormError? {
        // Checks run in order and stop at the first failure, so a blank name hides any price
        // problem.
        if (name.isBlank()) return DishFormError.NameRequired
        if (priceText.isBlank()) return DishFormError.PriceRequired
        // BigDecimal also accepts forms such as "1e2" or "+5". The range check below still bounds
        // them.
        val px = parsePrice(priceText) ?: return DishFormError.PriceInvalid
        // These operators use compareTo, which ignores scale, so 0.010 counts as equal to
        // MIN_PRICE and passes.
        if (px < MIN_PRICE || px > MAX_PRICE) return DishFormError.PriceOutOfRange
        return null
    }

    /**
     * Parse a trimmed price string into a [BigDecimal]; a comma is accepted as
     * the decimal separator. Returns null when blank or not-a-number.
     */
    fun parsePrice(priceText: String): BigDecimal? =
        runCatching { BigDecimal(priceText.trim().replace(',', '.')) }.getOrNull()

    /**
     * Formats a stored price back into the editor's input field. It omits a
     * missing, zero or negative price, strips trailing zeros, and never uses
     * scientific notation so the same field parses back to the same decimal.
     */
    fun priceText(selling: BigDecimal?): String =
        selling
            ?.takeIf { value -> value.signum() > 0 }
            ?.stripTrailingZeros()
            ?.toPlainString()
            .orEmpty()

    /**
     * True when [code], trimmed, has the generated `LS-<digits>` shape. A
     * plain `startsWith("LS-")` would misclassify a scanned label such as
     * "LS-SALE-007" as generated.
     */
    fun isGeneratedCode(code: String?): Boolean =
        GENERATED.matches(code?.trim().orEmpty())

    /**
     * The user-typed barcode, or empty when none. A generated code is not a
     * barcode and must not seed the barcode field.
     */
    fun barcodeOf(code: String?): String {
        val trimmed = code?.trim().orEmpty()
        // "LS-0042" yields "", while "LS-SALE-007" is returned as typed.
        return if (isGeneratedCode(trimmed)) "" else trimmed
    }

    /**
     * The next generated code: `LS-NNNN` one past the highest counter found
     * across the given codes. Codes that aren't in the generated form are
     * skipped.
     */
    fun nextGeneratedCode(existingCodes: Iterable<String?>): String {
        var highest = 0L
        for (code in existingCodes) {
            // Matching ignores case and surrounding whitespace, so " ls-12 " counts as 12. Null
            // and non-matching codes are skipped.
            val n = GENERATED.matchEntire(code?.trim().orEmpty())?.groupValues?.get(1)?.toLongOrNull()
            if (n != null && n > highest) highest = n
        }
        // The counter pads to four digits but can grow past them. From "LS-0007" and "LS-12" the
        // result is "LS-0013"; from "LS-12345" it is "LS-12346"; with no generated codes it is
        // "LS-0001".
        return "LS-%04d".format(highest + 1)
    }

    /**
     * The code written into the saved payload.
     *
     * Rules:
     *  - A typed barcode (non-blank) wins.
     *  - Blank barcode + [currentCode] is a generated one → reuse
     *    [currentCode], trimmed.
     *  - Otherwise → mint a fresh one via [nextGeneratedCode] over
     *    [existingCodes].
     */
    fun codeToSave(barcode: String, currentCode: String?, existingCodes: Iterable<String?>): String =
        barcode.trim().ifEmpty {
            // The !! cannot throw, because a null currentCode becomes empty and doesn't match, so
            // this branch only sees a non-null code.
            if (isGeneratedCode(currentCode)) currentCode!!.trim()
            else nextGeneratedCode(existingCodes)
        }

    /**
     * The category dropdown's known list — every distinct non-blank category,
     * trimmed, de-duplicated case-insensitively (first spelling wins) and
     * ordered case-insensitively.
     */
    fun knownCategories(categories: Iterable<String?>): List<String> =
        categories
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .distinctBy { it.lowercase() }
            .sortedBy { it.lowercase() }

    /**
     * The JSON written for a create. Every create is stamped with
     * `IsPendingReview = true` and `TrackInventory = false`; `CanSell`
     * follows [onCounter]. `Category` is omitted when blank, and
     * `NeedsPriceCheck` is only written when set.
     */
    fun buildCreateNode(
        productId: UUID,
        name: String,
        code: String,
        category: String,
        selling: BigDecimal,
        onCounter: Boolean = true,
        needsPriceCheck: Boolean = false,
    ): ObjectNode {
        val node = mapper.createObjectNode()
        node.put("ProductId", productId.toString())
        node.put("Name", name.trim())
        node.put("Code", code.trim())
        node.put("Type", "InventoryGoods")
        // Selling is written as the given decimal with its scale kept, while Buying starts at
        // zero.
        node.put("Selling", selling)
        node.put("Buying", BigDecimal.ZERO)
        node.put("TrackInventory", false)
        node.put("IsPendingReview", true)
        node.put("CanSell", onCounter)
        if (category.isNotBlank()) node.put("Category", category.trim())
        if (needsPriceCheck) node.put("NeedsPriceCheck", true)
        return node
    }

    /**
     * Overlays this edit's fields onto [serverNode] (modified in place and
     * returned), so every other field of the existing product passes through
     * untouched. A blank category removes `Category`.
     */
    fun applyEdits(
        serverNode: ObjectNode,
        name: String,
        code: String,
        category: String,
        selling: BigDecimal,
        onCounter: Boolean,
    ): ObjectNode {
        serverNode.put("Name", name.trim())
        serverNode.put("Code", code.trim())
        serverNode.put("Selling", selling)
        serverNode.put("CanSell", onCounter)
        // Removing the field, rather than writing an empty string, leaves the product with no
        // Category at all.
        if (category.isBlank()) serverNode.remove("Category")
        else serverNode.put("Category", category.trim())
        return serverNode
    }

    /**
     * Marks an existing node as trashed at [at] while preserving every other
     * field.
     */
    fun applyTrash(serverNode: ObjectNode, at: OffsetDateTime): ObjectNode {
        serverNode.put("IsTrashed", true)
        // Stored as ISO-8601 text that includes the offset.
        serverNode.put("TrashedAt", at.toString())
        return serverNode
    }
}
