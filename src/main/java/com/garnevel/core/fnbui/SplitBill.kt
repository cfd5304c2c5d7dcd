package com.garnevel.core.fnbui

import com.garnevel.core.model.LineItem
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Bill-splitting for the F&B front end.
 *
 * Share amounts are tax-inclusive. [splitByItem] checks that its shares sum to the
 * discounted bill to the cent via [assertReconciles].
 */

/**
 * Split the bill evenly across [guestCount] guests.
 *
 * The remainder is given to the first share, so the returned amounts sum to [total] to
 * the cent.
 *
 * @throws SplitValidationException if [guestCount] < 2 or there is nothing to split.
 */
fun splitEven(total: BigDecimal, guestCount: Int): List<SplitShare> {
    if (guestCount < 2) throw SplitValidationException("Guest count must be at least 2")
    if (total <= BigDecimal.ZERO) throw SplitValidationException("Nothing to split")

    return allocateEvenly(total, guestCount).mapIndexed { index, amount ->
        SplitShare(guestNo = index + 1, amount = amount)
    }
}

/**
 * Split by explicitly entered per-guest amounts.
 *
 * The order of [amounts] assigns them to guests `1..N`. The entered amounts must account
 * for the whole bill, and a zero or negative amount is rejected.
 *
 * @throws SplitValidationException if fewer than two amounts, any amount ≤ 0, or the sum
 *   does not equal [total].
 */
fun splitByAmount(total: BigDecimal, amounts: List<BigDecimal>): List<SplitShare> {
    if (amounts.size < 2) throw SplitValidationException("At least 2 amounts are required")
    if (amounts.any { it <= BigDecimal.ZERO }) {
        throw SplitValidationException("Every share must be more than zero")
    }

    val entered = amounts.fold(BigDecimal.ZERO) { acc, amount -> acc + amount }
    // compareTo rather than equals, so 10.0 and 10.00 match despite differing scale.
    if (entered.compareTo(total) != 0) {
        throw SplitValidationException("Shares total $entered but the bill is $total")
    }

    return amounts.mapIndexed { index, amount ->
        SplitShare(guestNo = index + 1, amount = amount)
    }
}

/**
 * Split item-by-item: each line follows its guest.
 *
 * Lines carrying no guest number (null or 0) are not folded into a share; the split is
 * rejected instead. An empty bill is likewise rejected.
 *
 * @throws SplitValidationException if the bill is empty or any line has no guest.
 */
fun splitByGuest(lines: List<LineItem>): List<SplitShare> {
    if (lines.isEmpty()) throw SplitValidationException("Nothing to split")

    val unassigned = lines.count { it.guestNo == null || it.guestNo == 0 }
    if (unassigned > 0) {
        throw SplitValidationException("$unassigned item(s) are not assigned to a guest")
    }

    val byGuest: LinkedHashMap<Int, MutableList<LineItem>> = LinkedHashMap()
    for (line in lines) {
        // Non-null here because lines without a guest were rejected above.
        byGuest.getOrPut(line.guestNo!!) { mutableListOf() }.add(line)
    }

    // Shares come out in guest-number order, not in the order lines first appeared.
    return byGuest.toSortedMap().map { (guestNo, guestLines) ->
        val amount = guestLines.fold(BigDecimal.ZERO) { acc, line -> acc + line.subTotalAfterTax }
        SplitShare(guestNo = guestNo, amount = amount, lines = guestLines)
    }
}

/**
 * Split by guest with an even division of the lines not assigned to anyone (the shared
 * items).
 *
 * Guests `1..guestCount` all get a share, even one with no lines of their own. When every
 * line's [LineItem.billDiscountShare] adds up to the discount, that allocation is followed;
 * otherwise the discount is spread proportionally over the guests' totals, so the shares
 * sum to the discounted bill.
 *
 * @throws SplitValidationException if [guestCount] < 2, there is nothing to split, or the
 *   shares do not reconcile to the bill.
 */
fun splitByItem(
    lines: List<LineItem>,
    guestCount: Int,
    billDiscount: BigDecimal = BigDecimal.ZERO,
): List<SplitShare> {
    if (guestCount < 2) throw SplitValidationException("Guest count must be at least 2")
    if (lines.isEmpty()) throw SplitValidationException("Nothing to split")

    val billTotal = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.subTotalAfterTax }
    // A negative discount is treated as none.
    val discount = billDiscount.max(BigDecimal.ZERO)
    if (discount > billTotal) {
        throw SplitValidationException("Discount $discount is more than the bill $billTotal")
    }
    val net = billTotal - discount
    // Catches a discount equal to the whole bill and lines summing to zero or less.
    if (net <= BigDecimal.ZERO) throw SplitValidationException("Nothing to split")

    val guests = (1..guestCount).toList()
    val linesByGuest: Map<Int, List<LineItem>> = guests.associateWith { guest ->
        lines.filter { it.guestNo == guest }
    }
    // A line numbered outside 1..guestCount is in neither this list nor any guest's, so its amount
    // is missing from the shares and the reconcile check at the end rejects the split.
    val sharedLines = lines.filter { (it.guestNo ?: 0) == 0 }

    // The shared pool is an even division of the *undiscounted* subtotals; its discount is
    // an even division of the pool's own allocated discount. The discount of the remaining
    // (guest-claimed) lines follows the guest it was allocated to.
    val sharedAmount = sharedLines.fold(BigDecimal.ZERO) { acc, line -> acc + line.subTotalAfterTax }
    // Always guestCount entries, zero ones included, so sharedShares[index] lines up with guests.
    val sharedShares = allocateEvenly(sharedAmount, guestCount)

    val guestBase = guests.mapIndexed { index, guest ->
        val guestTotal = linesByGuest.getValue(guest)
            .fold(BigDecimal.ZERO) { acc, line -> acc + line.subTotalAfterTax }
        guestTotal + sharedShares[index]
    }

    val allocatedDiscount = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.billDiscountShare }
    val discountShares: List<BigDecimal> = when {
        // The lines' allocation is followed only when it sums exactly to the discount, so the
        // discount shares always total the discount.
        discount.signum() > 0 && allocatedDiscount.compareTo(discount) == 0 -> {
            val sharedDiscount = sharedLines.fold(BigDecimal.ZERO) { acc, line -> acc + line.billDiscountShare }
            val sharedDiscountShares = allocateEvenly(sharedDiscount, guestCount)
            guests.mapIndexed { index, guest ->
                val guestDiscount = linesByGuest.getValue(guest)
                    .fold(BigDecimal.ZERO) { acc, line -> acc + line.billDiscountShare }
                guestDiscount + sharedDiscountShares[index]
            }
        }
        // No discount, or it was not allocated to the lines: there is nothing to follow
        // item by item, so spread it over the guests' own totals.
        else -> allocateProRata(discount, guestBase)
    }

    val shares = guests.mapIndexed { index, guest ->
        SplitShare(
            guestNo = guest,
            amount = guestBase[index] - discountShares[index],
            lines = linesByGuest.getValue(guest),
            sharedAmount = sharedShares[index],
        )
    }
    // This holds only when every line landed in a guest's list or the shared list.
    assertReconciles(shares, net)
    return shares
}

/**
 * Split [amount] into [parts] cent-exact shares. The remainder lands on the first share.
 *
 * A zero amount yields `parts` zero shares rather than rejecting — [splitByItem] relies
 * on this for a bill with no shared lines.
 */
private fun allocateEvenly(amount: BigDecimal, parts: Int): List<BigDecimal> {
    if (amount.signum() == 0) return List(parts) { BigDecimal.ZERO }
    // The remainder is exactly what rounding each part took away, so adding it to the
    // first share makes the parts sum to the amount.
    val per = amount.divide(BigDecimal(parts), CENTS, RoundingMode.HALF_UP)
    // Example: 10.00 over 3 gives 3.33 each, remainder 0.01, first share 3.34; 20.00 over 3 rounds
    // up to 6.67, so the remainder is -0.01 and the first share is 6.66.
    val remainder = amount - per * BigDecimal(parts)
    return List(parts) { index ->
        if (index == 0) per + remainder else per
    }
}

/**
 * Distribute [amount] over [weights] in proportion to each weight, cent-exact, via
 * largest-remainder. An all-zero weight vector falls back to spreading evenly.
 */
private fun allocateProRata(amount: BigDecimal, weights: List<BigDecimal>): List<BigDecimal> {
    if (amount.signum() == 0) return List(weights.size) { BigDecimal.ZERO }
    val weightTotal = weights.fold(BigDecimal.ZERO) { acc, weight -> acc + weight }
    // A zero weight total would make the division below fail.
    if (weightTotal.signum() == 0) return allocateEvenly(amount, weights.size)

    // DECIMAL128 bounds the quotient, so a non-terminating ratio such as 1/3 is rounded instead of
    // throwing ArithmeticException.
    val exact: List<BigDecimal> = weights.map { weight ->
        (amount * weight).divide(weightTotal, MathContext.DECIMAL128)
    }
    val floors: List<BigDecimal> = exact.map { it.setScale(CENTS, RoundingMode.DOWN) }
    // Example: 1.00 over weights 1, 1, 1 floors to 0.33 each, leaving 1 cent, which the tie rule
    // gives to index 0.
    val remainderCents = (amount - floors.fold(BigDecimal.ZERO) { acc, floor -> acc + floor })
        .movePointRight(CENTS)
        .setScale(0, RoundingMode.HALF_UP)
        .toInt()

    // Largest fractional remainder first; ties go to the lower index.
    val byRemainder = compareByDescending<Int> { exact[it] - floors[it] }
        .thenBy { it }
    val order = exact.indices.sortedWith(byRemainder)
    val result = floors.toMutableList()
    // Each floor drops less than a cent, so a cent-scale amount leaves fewer remainder cents than
    // parts; minOf still bounds the loop.
    for (i in 0 until minOf(remainderCents, order.size)) {
        val target = order[i]
        result[target] = result[target] + ONE_CENT
    }
    return result
}

/**
 * Assert that [shares] sum to [total] to the cent.
 *
 * @throws SplitValidationException if they do not.
 */
fun assertReconciles(shares: List<SplitShare>, total: BigDecimal) {
    val sum = shares.fold(BigDecimal.ZERO) { acc, share -> acc + share.amount }
    if (sum.compareTo(total) != 0) {
        throw SplitValidationException("Split totals $sum but the bill is $total")
    }
}

private const val CENTS = 2

private val ONE_CENT = BigDecimal("0.01")
