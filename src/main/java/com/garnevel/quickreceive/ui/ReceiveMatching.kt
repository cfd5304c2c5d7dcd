package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.PaidAtDelivery
import com.garnevel.core.stockops.QuickReceiveChargeKind
import com.garnevel.core.stockops.QuickReceiveDocumentCharge
import com.garnevel.core.stockops.QuickReceiveDocumentKind
import com.garnevel.core.stockops.QuickReceiveMatchSuggestion
import com.garnevel.core.stockops.ReceivableProductDto
import com.garnevel.quickreceive.R

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.UUID

/** Product id carried by a line that has not been matched yet. */
private val EmptyId = UUID(0L, 0L)

/** How far the slip's grand total may drift from the document total and still match. */
val SlipTotalTolerance = BigDecimal("0.05")

/** Relative gap between unit cost and catalogue cost above which the cost is flagged. */
private val CostDiffersRatio = BigDecimal("0.02")

fun QuickReceiveMatchSuggestion.toMatchPick(): MatchPick = MatchPick(
    productId = productId,
    code = code,
    name = name,
    catalogueCost = unitCost.takeIf { it > BigDecimal.ZERO },
    sellingPrice = sellingPrice,
)

fun ReceivableProductDto.toMatchPick(): MatchPick = MatchPick(
    productId = productId,
    code = code,
    name = name,
    barcode = sku.orEmpty(),
    catalogueCost = unitCost.takeIf { it > BigDecimal.ZERO },
    sellingPrice = sellingPrice,
)

fun PendingReceiveProduct.toMatchPick(scannedBarcode: String): MatchPick = MatchPick(
    productId = productId,
    code = productCode,
    name = productName,
    barcode = scannedBarcode,
    catalogueCost = unitCost.takeIf { it > BigDecimal.ZERO },
    sellingPrice = sellingPrice,
)

val QuickReceiveLineUi.needsMatch: Boolean
    get() = productId == EmptyId

/**
 * Null when there are no suggestions; on a tied score the first suggestion wins.
 */
val QuickReceiveLineUi.topSuggestion: QuickReceiveMatchSuggestion?
    get() = suggestions.maxByOrNull { it.score }

/** An unmatched line whose best suggestion is worth a check. */
val QuickReceiveLineUi.isCheck: Boolean
    get() {
        if (!needsMatch) return false
        val top = topSuggestion ?: return false
        // A "Medium" status from the matcher marks the line for a check even when the top score is
        // below [MatchScoreCheck].
        return top.score >= MatchScoreCheck || matchStatus.equals("Medium", ignoreCase = true)
    }

/** True when the unit cost is more than [CostDiffersRatio] away from the catalogue cost. */
val QuickReceiveLineUi.costDiffers: Boolean
    get() {
        val catalogue = catalogueCost ?: return false
        // Flagging needs a gap strictly above 2%. With catalogue 10.00, a unit cost of 10.25 gives
        // 0.025 and is flagged; 10.20 gives exactly 0.02 and is not.
        return catalogue > BigDecimal.ZERO && unitCost > BigDecimal.ZERO &&
            (unitCost - catalogue).abs().divide(catalogue, 6, RoundingMode.HALF_UP) > CostDiffersRatio
    }

/** Unit cost x net quantity. */
val QuickReceiveLineUi.payValue: BigDecimal
    get() = unitCost * BigDecimal(netQuantity)

/** Folds return rows into the line of the same product: a return adds to a receive
 *  line's return quantities or to an earlier return row, and a receive line absorbs
 *  an earlier return row. Return rows left over become receive lines that carry
 *  only return quantities. */
fun List<QuickReceiveLineUi>.mergeReturnRows(): List<QuickReceiveLineUi> {
    // With no return rows there is nothing to fold, so the same list instance comes back rather
    // than a copy.
    if (none { it.kind == QuickReceiveLineKind.Return }) return this
    val out = mutableListOf<QuickReceiveLineUi>()
    // Position in [out] of the first row seen for each product key.
    val indexOf = mutableMapOf<String, Int>()
    for (line in this) {
        val key = line.productKey()
        val i = indexOf[key]
        val base = i?.let { out[it] }
        when {
            base == null -> {
                out.add(line)
                indexOf[key] = out.lastIndex
            }
            // A return landing on a receive line adds to its return quantities; landing on an
            // earlier return row it adds to that row's quantity, which becomes the return quantity
            // at the end.
            line.kind == QuickReceiveLineKind.Return ->
                if (base.kind == QuickReceiveLineKind.Receive) {
                    out[i!!] = base.copy(
                        returnQuantity = base.returnQuantity + line.quantity,
                        expectedReturnQuantity = base.expectedReturnQuantity + line.expectedQuantity,
                    )
                } else {
                    out[i!!] = base.copy(
                        quantity = base.quantity + line.quantity,
                        expectedQuantity = base.expectedQuantity + line.expectedQuantity,
                    )
                }
            // A return scanned before the same product's receive line: the receive
            // line takes its place and carries the return.
            base.kind == QuickReceiveLineKind.Return -> out[i!!] = line.copy(
                returnQuantity = line.returnQuantity + base.quantity,
                expectedReturnQuantity = line.expectedReturnQuantity + base.expectedQuantity,
            )
            else -> out.add(line)
        }
    }
    // Leftover return rows become receive lines with zero quantity; for example a return of 3 ends
    // up as quantity 0 with return quantity 3.
    return out.map {
        if (it.kind == QuickReceiveLineKind.Return) {
            it.copy(
                expectedQuantity = BigDecimal.ZERO,
                quantity = 0,
                kind = QuickReceiveLineKind.Receive,
                returnQuantity = it.quantity,
                expectedReturnQuantity = it.expectedQuantity,
            )
        } else {
            it
        }
    }
}

/** Adjusts one line's return quantity by [delta], never below zero. */
internal fun QuickReceiveUiState.withReturnQuantityChanged(lineId: UUID, delta: Int): QuickReceiveUiState =
    copy(lines = lines.map {
        // Clamped so a decrement can never push the return quantity below zero.
        if (it.lineId == lineId) it.copy(returnQuantity = (it.returnQuantity + delta).coerceAtLeast(0)) else it
    })

/** Opens the match sheet for [lineId] with an empty query; unknown lines leave the state as is. */
internal fun QuickReceiveUiState.withMatchSheetOpened(lineId: UUID): QuickReceiveUiState =
    if (lines.none { it.lineId == lineId }) this
    else copy(
        sheet = QuickReceiveSheet.Match,
        matchLineId = lineId,
        matchBarcode = "",
        status = QuickReceiveStatus.None,
    )

/** Applies the picked product to one line and closes the match sheet. Name, barcode,
 *  code, catalogue cost and price come from the pick; the line's own unit cost stays
 *  when it has one. When the product already sits on another line without expected
 *  quantities, that line is folded in (quantities summed) and removed. */
internal fun QuickReceiveUiState.withLineMatched(lineId: UUID, pick: MatchPick): QuickReceiveUiState {
    val target = lines.firstOrNull { it.lineId == lineId } ?: return this
    // Only a line with nothing expected on it may be folded into the target.
    val twin = lines.firstOrNull {
        it.lineId != lineId &&
            it.productId == pick.productId &&
            it.expectedQuantity.signum() == 0 && it.expectedReturnQuantity.signum() == 0
    }
    val name = pick.name.ifBlank { target.productName }
    val merged = target.copy(
        productId = pick.productId,
        barcode = pick.barcode.ifBlank { target.barcode },
        productCode = pick.code,
        productName = name,
        unitCost = if (target.unitCost > BigDecimal.ZERO) target.unitCost
            else pick.catalogueCost ?: BigDecimal.ZERO,
        catalogueCost = pick.catalogueCost,
        sellingPrice = pick.sellingPrice ?: target.sellingPrice,
        quantity = target.quantity + (twin?.quantity ?: 0),
        isNew = false,
        returnQuantity = target.returnQuantity + (twin?.returnQuantity ?: 0),
        matchStatus = MatchStatusConfirmed,
    )
    return copy(
        lines = lines.mapNotNull {
            when (it.lineId) {
                lineId -> merged
                // The target is never the twin, because the filter excludes it, so the target
                // branch always keeps its merged line.
                twin?.lineId -> null
                else -> it
            }
        },
        manualBarcode = "",
        sheet = QuickReceiveSheet.None,
        matchLineId = null,
        matchBarcode = "",
        productSearchQuery = "",
        productSearchResults = emptyList(),
        searchingProducts = false,
        status = QuickReceiveStatus.info(R.string.match_status_filled, merged.productName),
    )
}

/**
 * Matched lines share a key by product id. Unmatched lines all carry EmptyId, so they are told
 * apart by code, barcode and raw text. Two unmatched rows merge only when all three agree.
 */
private fun QuickReceiveLineUi.productKey(): String =
    if (productId != EmptyId) "id:$productId"
    else "raw:$productCode|$barcode|${rawProductText.orEmpty()}"

/** Offers moving the count to the other tab when the document kind doesn't fit the
 *  current mode, unless the offer was dismissed. */
internal val QuickReceiveUiState.wrongTabOffer: WrongTabOffer?
    get() {
        if (wrongTabDismissed) return null
        val kind = documentKind ?: return null
        return when {
            // Only a missing visit with a consignment document, or a delivery visit with a
            // purchase document, triggers an offer. Every other pairing gets none.
            consignmentVisit == null && kind == QuickReceiveDocumentKind.Consignment ->
                WrongTabOffer.MoveToConsign
            consignmentVisit == ConsignmentVisitKind.Delivery && kind.isPurchase() ->
                WrongTabOffer.MoveToReceive
            else -> null
        }
    }

/** Sum of captured lines at their paid price (unit cost x net quantity). */
internal val QuickReceiveUiState.slipLineSum: BigDecimal
    get() = cartLines.fold(BigDecimal.ZERO) { sum, line -> sum + line.payValue }

/** Sum of the captured document charges. */
internal val QuickReceiveUiState.slipChargeSum: BigDecimal
    get() = documentCharges.fold(BigDecimal.ZERO) { sum, slipCharge -> sum + slipCharge.charge.amount }

internal val QuickReceiveUiState.slipGrandTotal: BigDecimal
    get() = slipLineSum + slipChargeSum

/** Whether slip lines plus charges match the document total within [SlipTotalTolerance];
 *  null when there is no document total. */
internal val QuickReceiveUiState.slipTotalMatches: Boolean?
    get() = documentTotal?.let { (slipGrandTotal - it).abs() <= SlipTotalTolerance }

internal fun QuickReceiveUiState.withDocumentChargeRemoved(chargeId: UUID): QuickReceiveUiState =
    copy(documentCharges = documentCharges.filterNot { it.id == chargeId })

/** The charges to post; null for consignments or when there are none. */
internal fun QuickReceiveUiState.documentChargesForPost(): List<QuickReceiveDocumentCharge>? {
    if (isConsignment) return null
    // No charges post as null rather than an empty list.
    return documentCharges.map { it.charge }.takeIf { it.isNotEmpty() }
}

internal fun QuickReceiveChargeKind.labelRes(): Int = when (this) {
    QuickReceiveChargeKind.Tax -> R.string.charge_kind_tax
    QuickReceiveChargeKind.Charge -> R.string.charge_kind_charge
    QuickReceiveChargeKind.Discount -> R.string.charge_kind_discount
    QuickReceiveChargeKind.Rounding -> R.string.charge_kind_rounding
}

internal fun PaidAtDelivery.labelRes(): Int = when (this) {
    PaidAtDelivery.TillCash -> R.string.pay_choice_till_cash
    PaidAtDelivery.PaidAlready -> R.string.pay_choice_paid_already
    PaidAtDelivery.PayLater -> R.string.pay_choice_pay_later
}

internal val QuickReceiveUiState.asksHowPaid: Boolean
    get() = !isConsignment && documentKind == QuickReceiveDocumentKind.CashSale

/**
 * When the slip is within tolerance, the document's own total is posted, not the summed slip. A
 * few cents of rounding drift therefore never reaches the paid amount.
 */
internal val QuickReceiveUiState.paidAmountForPost: BigDecimal
    get() = if (slipTotalMatches == true) documentTotal ?: slipGrandTotal else slipGrandTotal

/** The paid-at-delivery wire value and amount to post, or nulls when no choice was
 *  made or the question isn't asked. */
internal val QuickReceiveUiState.paidAtDeliveryForPost: Pair<String?, BigDecimal?>
    get() = (paidAtDelivery?.takeIf { asksHowPaid } ?: return null to null)
        .let { it.wire to paidAmountForPost }

/** Suggestion score at or above which an unmatched line is shown as worth a check. */
internal const val MatchScoreCheck = 50
/** Suggestion score treated as a filled match. */
internal const val MatchScoreFilled = 85

/** String resource for a match reason key, or null for unknown keys. */
internal fun matchReasonRes(key: String): Int? = when (key.trim().lowercase(Locale.ROOT)) {
    "close-call" -> R.string.match_reason_close_call
    "words-partial" -> R.string.match_reason_words_partial
    "slip-history" -> R.string.match_reason_slip_history
    "words-fuzzy" -> R.string.match_reason_words_fuzzy
    "barcode" -> R.string.match_reason_barcode
    "cost-near" -> R.string.match_reason_cost_near
    "cost" -> R.string.match_reason_cost
    "size" -> R.string.match_reason_size
    "brand" -> R.string.match_reason_brand
    "known" -> R.string.match_reason_known
    "words" -> R.string.match_reason_words
    "cost-differs" -> R.string.match_reason_cost_differs
    "remembered" -> R.string.match_reason_remembered
    "history" -> R.string.match_reason_history
    "exact-code" -> R.string.match_reason_exact_code
    "no-size" -> R.string.match_reason_no_size
    else -> null
}

/** Whether a match reason key speaks against the match. */
internal fun matchReasonIsNegative(key: String): Boolean =
    setOf("no-size", "cost-differs", "close-call").contains(key.trim().lowercase(Locale.ROOT))

const val MatchStatusConfirmed = "Confirmed"
