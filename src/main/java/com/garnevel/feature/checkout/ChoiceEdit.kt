package com.garnevel.feature.checkout

import com.garnevel.core.model.AddOnItem
import java.math.BigDecimal
import java.math.MathContext
import java.util.UUID

/**
 * Pure helpers backing the "edit appended item" flow: they restore a line's
 * variance and add-on choices so the configurator can be re-opened pre-set.
 */

/**
 * Map each variance group → the chosen [VarianceOptionView.productVarianceId],
 * matched first by the carried [ids] and otherwise by the variance code being
 * in [codes]. Groups with no match are omitted.
 */
fun restoreVarianceChoices(
    groups: List<VarianceGroup>,
    codes: List<String>,
    ids: List<UUID> = emptyList(),
): Map<UUID, UUID> = groups.mapNotNull { group ->
    val option = group.options.firstOrNull { it.productVarianceId in ids }
        ?: group.options.firstOrNull { it.productVariance.code in codes }
    // Ids win over codes; an unmatched group yields null, which mapNotNull drops.
    option?.let { group.groupId to it.productVarianceId }
}.toMap()

/**
 * Per add-on: the sum of its rows' quantities divided by the line [quantity].
 * Empty when [quantity] is not positive.
 */
fun restoreAddOnChoices(addOns: List<AddOnItem>, quantity: BigDecimal): Map<UUID, BigDecimal> =
    if (quantity.signum() <= 0) {
        // Guards the division below against a zero quantity.
        emptyMap()
    } else {
        // Rows of 2 and 4 for one add-on on a quantity of 3 give 2 per unit.
        addOns.groupBy { it.addOnId }.mapValues { (_, rows) ->
            rows.fold(BigDecimal.ZERO) { acc, row -> acc + row.quantity }
                .divide(quantity, MathContext.DECIMAL128)
        }
    }

/**
 * Resolve a line edit's discount. `null` percent → [oldDiscount] is kept;
 * otherwise it is the line total (base + add-ons) × [percent] ÷ 100.
 */
fun editedLineDiscount(oldDiscount: BigDecimal, percent: BigDecimal?, configured: ConfiguredLine): BigDecimal {
    val percentValue = percent ?: return oldDiscount
    val base = configured.unitPrice * configured.quantity
    val addons = configured.addOnItems.fold(BigDecimal.ZERO) { acc, a -> acc + a.unitPrice * a.quantity }
    // Unit 10 × 2 plus add-ons 5 = 25; percent 10 gives discount 2.5.
    return (base + addons) * percentValue.divide(BigDecimal("100"), MathContext.DECIMAL128)
}
