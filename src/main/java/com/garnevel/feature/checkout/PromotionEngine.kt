/*
 * Works out the promotion discount and free gifts for a list of coupon lines under a checkout
 * context. evaluate builds one EvalCart and passes it through three stages in a fixed order:
 * simple percentage/value promotions, then gift rules, then typed complex rules. Each stage that
 * applies discounts writes them into the shared cart, so later stages see smaller line remainders
 * and a smaller receipt base. Complex rules are first simulated into RuleCandidate objects without
 * touching the cart, then filtered by stacking mode and mutual exclusion, and only the survivors
 * are applied. Working amounts are kept at four decimals and the final discount is rounded to two.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.CouponDateStatus
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GiftConditionType
import com.garnevel.core.model.ProductSetSlot
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.PromotionGiftRule
import com.garnevel.core.model.PromotionRule
import com.garnevel.core.model.PromotionRuleType
import com.garnevel.core.model.PromotionStackingMode
import com.garnevel.core.model.PromotionTriggerScope
import com.garnevel.core.model.RewardOption
import com.garnevel.core.model.RewardType
import com.garnevel.core.model.effectiveRewardOptions
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.LocalTime
import java.util.UUID

/**
 * Stateless entry point; every call builds its own EvalCart, and all working state lives in locals
 * passed between the private stages.
 */
object PromotionEngine {

    /**
     * Upper bound on how many one-unit gift rows a single Free reward option can produce in
     * buyXGetY.
     */
    private const val MAX_GIFT_LINES = 200
    /**
     * Scale used for every intermediate money value; only evaluate rounds the final figure to two
     * decimals.
     */
    private const val MONEY_SCALE = 4
    private val HUNDRED = BigDecimal(100)

    /**
     * Returns an empty PromotionOutcome when there is nothing eligible or nothing earned;
     * otherwise returns the capped total, the gifts, the ids of applied promotions in
     * first-applied order, and one AppliedPromotionRule per simple promotion or per winning
     * complex rule.
     */
    fun evaluate(
        promotions: List<Promotion>,
        lines: List<CouponLine>,
        ctx: CouponContext
    ): PromotionOutcome {
        // The cart starts from the context's existing ticket discount and each line's existing
        // line discount, so promotions only act on what is left.
        val cart = EvalCart(lines, ctx.ticketDiscount)
        if (cart.eligible.isEmpty() || promotions.isEmpty()) return PromotionOutcome()

        val appliedIds = LinkedHashSet<UUID>()
        val gifts = ArrayList<PromotionGift>()
        val appliedRules = ArrayList<AppliedPromotionRule>()

        // The order matters: gift conditions and complex dry runs read receiptBase and remainingOf
        // after the simple discounts have been written into the cart.
        var total = applySimplePromotions(promotions, cart, ctx, appliedIds, appliedRules)
        // Gift rules only append to gifts; they never change the cart, so they do not affect the
        // total.
        applyGiftRules(promotions, cart, ctx, gifts)
        total = total.add(applyComplexRules(promotions, cart, ctx, appliedIds, gifts, appliedRules))

        // A run that earned no positive discount and no gifts returns an empty outcome, and the
        // collected ids and rules are dropped.
        if (total.compareTo(BigDecimal.ZERO) <= 0 && gifts.isEmpty()) return PromotionOutcome()

        // Caps the sum at the eligible subtotal measured at construction, floors it at zero, then
        // rounds to cents; e.g. subtotal 50 and total 62.4 give 50.00, and 12.3456 gives 12.35.
        val finalDiscount = total.min(cart.originalEligibleSubtotal).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        return PromotionOutcome(finalDiscount, gifts, appliedIds.toList(), appliedRules)
    }

    /**
     * Across all in-scope promotions, keeps at most one winning discount per line and one winning
     * receipt discount, applies them to the cart, and returns their sum.
     */
    private fun applySimplePromotions(
        promotions: List<Promotion>,
        cart: EvalCart,
        ctx: CouponContext,
        appliedIds: MutableSet<UUID>,
        appliedRules: MutableList<AppliedPromotionRule>
    ): BigDecimal {
        // Line index mapped to the largest line discount seen so far and the promotion that
        // offered it; on a tie the earlier promotion keeps the line.
        val bestByLine = HashMap<Int, Pair<BigDecimal, UUID>>()
        var bestTicket = BigDecimal.ZERO
        var bestTicketId: UUID? = null
        val namesById = LinkedHashMap<UUID, String>()
        // Looked up later to name applied rules; if two promotions share an id, the later name
        // wins.
        promotions.forEach { namesById[it.promotionId] = it.name }

        promotions.forEach { p ->
            if (!isScopeMatched(p, ctx)) return@forEach

            // Nothing has been written to the cart yet inside this loop, so every promotion is
            // measured against the same base.
            var baseAmount = cart.receiptBase()
            val minReceipt = p.minReceiptAmount
            // A non-positive or missing minimum receipt amount means no threshold.
            if (minReceipt != null && minReceipt > BigDecimal.ZERO && baseAmount < minReceipt) return@forEach

            val hasProductScope = p.products.isNotEmpty() || p.productCategories.isNotEmpty()
            val scopedItems = eligibleItems(p.products, p.productCategories, cart)
            // A promotion scoped to products or categories that matches no eligible line is
            // skipped entirely, even if it is also receipt-attached.
            if (hasProductScope && scopedItems.isEmpty()) return@forEach

            val attachProduct = p.attachToProduct
            // A promotion with neither flag set counts as receipt-level; with both flags it
            // competes for lines and for the receipt.
            val attachReceipt = p.attachToReceipt || !p.attachToProduct

            if (attachProduct) {
                scopedItems.forEach { idx ->
                    val line = cart.lines[idx]
                    // The offer is computed on the full line quantity; it is capped to what is
                    // left on the line only when applied below.
                    val discount = calculateLineDiscount(line, line.quantity, p.percentage, p.value)
                    if (discount > BigDecimal.ZERO) {
                        val current = bestByLine[idx]
                        if (current == null || discount > current.first) bestByLine[idx] = discount to p.promotionId
                    }
                }
            }

            if (attachReceipt) {
                // For a scoped receipt discount, the base becomes the sum of the remainders of the
                // scoped lines instead of the whole receipt.
                if (hasProductScope) {
                    baseAmount = BigDecimal.ZERO
                    scopedItems.forEach { idx -> baseAmount = baseAmount.add(cart.remainingOf(idx)) }
                }
                val receiptDiscount = calculateReceiptDiscount(baseAmount, p.percentage, p.value)
                // Only one receipt discount survives across all promotions: the strictly largest,
                // first one on ties.
                if (receiptDiscount > bestTicket) {
                    bestTicket = receiptDiscount
                    bestTicketId = p.promotionId
                }
            }
        }

        var total = BigDecimal.ZERO
        val appliedByPromotion = LinkedHashMap<UUID, BigDecimal>()
        // Lines are applied in index order so the result does not depend on HashMap iteration.
        bestByLine.entries.sortedBy { it.key }.forEach { (idx, value) ->
            val discount = normalizeDiscount(value.first, cart.remainingOf(idx))
            if (discount <= BigDecimal.ZERO) return@forEach
            cart.addLineDiscount(idx, discount)
            total = total.add(discount)
            appliedIds.add(value.second)
            appliedByPromotion.merge(value.second, discount) { a, b -> a.add(b) }
        }

        // The receipt discount is capped by the base after line discounts; e.g. base 100 with 30
        // of line discounts and a best receipt offer of 80 applies only 70.
        val ticketDiscount = normalizeDiscount(bestTicket, cart.receiptBase())
        if (ticketDiscount > BigDecimal.ZERO) {
            cart.addTicketDiscount(ticketDiscount)
            total = total.add(ticketDiscount)
            val ticketId = bestTicketId
            // A null or EMPTY_UUID winner still adds its amount to the cart and total, but is not
            // listed as applied.
            if (ticketId != null && ticketId != EMPTY_UUID) {
                appliedIds.add(ticketId)
                appliedByPromotion.merge(ticketId, ticketDiscount) { a, b -> a.add(b) }
            }
        }

        // One entry per promotion, with the summed line and receipt amounts, the promotion name
        // used as the rule name, and a null rule type.
        appliedByPromotion.forEach { (promotionId, discount) ->
            if (discount > BigDecimal.ZERO) {
                val name = namesById[promotionId].orEmpty()
                appliedRules.add(AppliedPromotionRule(promotionId, name, null, name, discount))
            }
        }
        return total
    }

    /**
     * Adds the gift of each gift rule whose condition holds, for promotions that pass the same
     * checks isScopeMatched makes; the cart is read but never changed.
     */
    private fun applyGiftRules(
        promotions: List<Promotion>,
        cart: EvalCart,
        ctx: CouponContext,
        gifts: MutableList<PromotionGift>
    ) {
        promotions.forEach { p ->
            if (p.giftRules.isEmpty()) return@forEach
            if (p.isDiscontinued) return@forEach
            if (p.dateStatus(ctx.businessDate) != CouponDateStatus.Active) return@forEach
            if (!storeMatched(ctx.storeId, p.stores)) return@forEach
            if (!customerMatched(ctx, p.customers, p.customerTiers, p.customerCategories)) return@forEach
            if (!periodMatched(p, ctx)) return@forEach
            if (p.channels.isNotEmpty() && (ctx.channel == null || !p.channels.contains(ctx.channel))) return@forEach
            if (p.deliveryModes.isNotEmpty() && (ctx.delivery == null || !p.deliveryModes.contains(ctx.delivery))) return@forEach

            p.giftRules.forEach { gift ->
                if (!evaluateGiftCondition(gift, cart)) return@forEach
                val existing = gifts
                    .count { it.sourcePromotionId == p.promotionId && it.productId == gift.giftProductId }
                // A given promotion adds a given gift product at most once here, and rules with an
                // EMPTY_UUID gift product are skipped.
                if (gift.giftProductId == EMPTY_UUID || existing > 0) return@forEach
                val maxPerTicket = gift.maxGiftPerTicket
                if (maxPerTicket != null && maxPerTicket > 0 && existing >= maxPerTicket) return@forEach
                gifts.add(
                    PromotionGift(
                        productId = gift.giftProductId,
                        productName = gift.giftProductName,
                        quantity = gift.giftQuantity,
                        sourcePromotionId = p.promotionId,
                        requiresServiceCounterCollection = gift.requiresServiceCounterCollection,
                        reason = gift.giftProductName
                    )
                )
            }
        }
    }

    private fun evaluateGiftCondition(rule: PromotionGiftRule, cart: EvalCart): Boolean {
        // A missing minimum quantity defaults to one unit.
        val minQty = rule.minTriggerQuantity ?: BigDecimal.ONE
        val minReceipt = rule.minReceiptAmount
        return when (rule.conditionType) {
            // A missing or non-positive threshold never triggers the gift.
            GiftConditionType.MinReceiptAmount -> minReceipt != null && minReceipt > BigDecimal.ZERO && cart.receiptBase() >= minReceipt
            // A single eligible line must reach the minimum quantity; quantities of the same
            // product on separate lines are not summed.
            GiftConditionType.BuyXProduct -> rule.triggerProductId != null && rule.triggerProductId != EMPTY_UUID &&
                cart.eligible.any { cart.lines[it].productId == rule.triggerProductId && cart.lines[it].quantity >= minQty }
            // Category comparison ignores case, and a blank trigger category never matches.
            GiftConditionType.BuyXCategory -> !rule.triggerCategory.isNullOrBlank() &&
                cart.eligible.any { cart.lines[it].category.equals(rule.triggerCategory, ignoreCase = true) && cart.lines[it].quantity >= minQty }
            // Sums every eligible line's quantity, whatever the product; e.g. lines of 2 and 1.5
            // units meet a minimum of 3.
            GiftConditionType.BuyXQuantity -> cart.eligible.fold(BigDecimal.ZERO) { acc, i -> acc.add(cart.lines[i].quantity) } >= minQty
        }
    }

    /**
     * Simulates every active rule of every in-scope promotion, keeps the candidates that survive
     * stacking and exclusion, applies them to the cart and returns their combined discount.
     */
    private fun applyComplexRules(
        promotions: List<Promotion>,
        cart: EvalCart,
        ctx: CouponContext,
        appliedIds: MutableSet<UUID>,
        gifts: MutableList<PromotionGift>,
        appliedRules: MutableList<AppliedPromotionRule>
    ): BigDecimal {
        // sortedBy is stable, so promotions of equal priority keep their input order, which
        // decides Exclusive ties in resolveStackingConflicts.
        val sortedPromotions = promotions
            .filter { p -> p.rules.any { it.isActive } }
            .sortedBy { it.priority }
        if (sortedPromotions.isEmpty()) return BigDecimal.ZERO

        // Dry-run phase: evaluate each active rule against the current cart without mutating it.
        // Apply phase mutates the EvalCart once the winner is decided.
        val candidates = mutableListOf<RuleCandidate>()

        // Every dry run sees the cart as the simple pass left it; no candidate sees another
        // candidate's discounts, and gifts still holds only gift-rule gifts.
        sortedPromotions.forEach { p ->
            if (!isScopeMatched(p, ctx)) return@forEach
            p.rules.filter { it.isActive }.forEach { rule ->
                val candidate = dryRun(p, rule, cart, gifts) ?: return@forEach
                if (candidate.discount > BigDecimal.ZERO || candidate.gifts.isNotEmpty()) {
                    candidates.add(candidate)
                }
            }
        }

        if (candidates.isEmpty()) return BigDecimal.ZERO

        // Stacking runs before exclusion, so exclusion only chooses among candidates that already
        // survived their stacking mode.
        val winners = resolveStackingConflicts(candidates)
        val resolved = applyExclusionRules(winners)

        var total = BigDecimal.ZERO
        for (candidate in resolved) {
            // Apply Phase: mutate the cart with the winning candidate's line/ticket discounts.
            candidate.lineDiscounts.forEach { (idx, amount) -> cart.addLineDiscount(idx, amount) }
            if (candidate.ticketDiscount > BigDecimal.ZERO) cart.addTicketDiscount(candidate.ticketDiscount)
            total = total.add(candidate.discount)
            gifts.addAll(candidate.gifts)
            appliedIds.add(candidate.promotion.promotionId)
            appliedRules.add(
                AppliedPromotionRule(
                    candidate.promotion.promotionId,
                    candidate.promotion.name,
                    candidate.rule.ruleType,
                    candidate.rule.name ?: candidate.rule.ruleType.name,
                    candidate.discount
                )
            )
        }

        return total
    }

    /** Exclusive short-circuits everything: the first exclusive candidate wins alone.
     *  Otherwise a BestOnly promotion keeps only its best candidate, StackAll / StackWithCoupons promotions keep
     *  all of theirs, and across BestOnly promotions only the single best candidate survives.
     */
    private fun resolveStackingConflicts(candidates: List<RuleCandidate>): List<RuleCandidate> {
        if (candidates.isEmpty()) return candidates

        val exclusive = candidates.firstOrNull { it.promotion.stackingMode == PromotionStackingMode.Exclusive }
        if (exclusive != null) return listOf(exclusive)

        val afterBestOnly = mutableListOf<RuleCandidate>()
        // groupBy keeps first-seen order of promotions, and the final result keeps that order for
        // stacking candidates.
        candidates.groupBy { it.promotion.promotionId }.forEach { (_, group) ->
            val mode = group.first().promotion.stackingMode
            if (mode == PromotionStackingMode.BestOnly) {
                // A BestOnly candidate's score is its discount plus its gift ranking value;
                // maxByOrNull keeps the first candidate on ties.
                afterBestOnly.add(group.maxByOrNull { it.discount.add(it.giftRankingValue) }!!)
            } else {
                afterBestOnly.addAll(group)
            }
        }

        val result = mutableListOf<RuleCandidate>()
        afterBestOnly.forEach { candidate ->
            if (candidate.promotion.stackingMode == PromotionStackingMode.StackAll ||
                candidate.promotion.stackingMode == PromotionStackingMode.StackWithCoupons) {
                result.add(candidate)
            }
        }
        // Example: A (BestOnly) with candidates 5 and 8, B (BestOnly) with 6 and C (StackAll) with
        // 3 give [C 3, A 8]; only StackAll, StackWithCoupons and this single BestOnly winner reach
        // the result.
        afterBestOnly.filter { it.promotion.stackingMode == PromotionStackingMode.BestOnly }.maxByOrNull { it.discount.add(it.giftRankingValue) }?.let { result.add(it) }
        return result
    }

    /** Drop candidates whose promotions exclude, or are excluded by, an already-accepted winner.
     */
    private fun applyExclusionRules(candidates: List<RuleCandidate>): List<RuleCandidate> {
        if (candidates.size <= 1) return candidates
        // Greedy by priority: an earlier accepted candidate always wins, whichever side declares
        // the exclusion.
        val sorted = candidates.sortedBy { it.promotion.priority }
        val accepted = mutableListOf<RuleCandidate>()
        outer@ for (candidate in sorted) {
            for (existing in accepted) {
                // Two candidates from the same promotion never exclude each other unless the
                // promotion lists its own id.
                if (existing.promotion.excludedPromotionIds.contains(candidate.promotion.promotionId)) continue@outer
                if (candidate.promotion.excludedPromotionIds.contains(existing.promotion.promotionId)) continue@outer
            }
            accepted.add(candidate)
        }
        return accepted
    }

    /** Simulation of a single rule against the current cart; does not mutate it. */
    private fun dryRun(p: Promotion, rule: PromotionRule, cart: EvalCart, existingGifts: List<PromotionGift>): RuleCandidate? {
        return when (rule.ruleType) {
            PromotionRuleType.BuyXGetY -> buyXGetY(p, rule, cart, existingGifts)
            PromotionRuleType.ProductSetPricing -> productSet(p, rule, cart)
            PromotionRuleType.MixAndMatch -> mixAndMatch(p, rule, cart)
            PromotionRuleType.TieredDiscount -> tiered(p, rule, cart)
            PromotionRuleType.NthItemDiscount -> nthItem(p, rule, cart)
            PromotionRuleType.SpendAndGetGift -> spendGift(p, rule, cart, existingGifts)
            PromotionRuleType.QuantityBreak -> quantityBreak(p, rule, cart)
        }
    }

    /**
     * Counts how many times the trigger quantity is met and turns each completion into reward
     * units, spent as gifts or line discounts on the reward products.
     */
    private fun buyXGetY(p: Promotion, rule: PromotionRule, cart: EvalCart, existingGifts: List<PromotionGift>): RuleCandidate? {
        if (rule.triggerQuantity <= BigDecimal.ZERO) return null
        val triggerItems = cart.eligible.filter { PromotionTriggerScope.matches(rule, cart.lines[it].productId, cart.lines[it].category) }
        if (triggerItems.isEmpty()) return null

        val totalTriggerQty = triggerItems.fold(BigDecimal.ZERO) { acc, i -> acc.add(cart.lines[i].quantity) }
        // Quantities are summed over all trigger lines; e.g. lines of 1 and 2 units meet a trigger
        // of 3.
        if (totalTriggerQty < rule.triggerQuantity) return null

        val rewardOptions = rule.effectiveRewardOptions()
        // When a reward product or category is among the trigger lines, reward units come from the
        // same pool, so a cycle needs trigger plus reward units.
        val isSpecificMatch = rewardOptions.any { it.productId != EMPTY_UUID && triggerItems.any { i -> cart.lines[i].productId == it.productId } } ||
            (!rule.rewardCategory.isNullOrBlank() && triggerItems.any { cart.lines[it].category.equals(rule.rewardCategory, ignoreCase = true) })
        val cycleTotalQty = if (isSpecificMatch) rule.triggerQuantity.add(rule.rewardQuantity) else rule.triggerQuantity
        if (cycleTotalQty <= BigDecimal.ZERO) return null

        // Example: buy 2 get 1 of the same product with 7 units gives cycles of 3 and 2 rewards;
        // with a different reward product, cycles of 2 give 3.
        val numberOfRewardUnits = totalTriggerQty.divide(cycleTotalQty, 0, RoundingMode.DOWN)
        if (numberOfRewardUnits <= BigDecimal.ZERO) return null

        val gifts = mutableListOf<PromotionGift>()
        val discounts = mutableListOf<Pair<Int, BigDecimal>>()
        var total = BigDecimal.ZERO
        var giftRankingValue = BigDecimal.ZERO
        val ruleName = rule.name ?: rule.ruleType.name

        // Total units to hand out across all reward options; allocateRewardUnits decides which
        // options get them.
        val totalRewardUnitsRequested = numberOfRewardUnits.multiply(rule.rewardQuantity)
        if (rewardOptions.isNotEmpty()) {
            allocateRewardUnits(p, cart, rewardOptions, existingGifts, totalRewardUnitsRequested).forEach { (option, units) ->
                when (option.rewardType) {
                    RewardType.Free -> {
                        val existing = existingGifts.count { it.sourcePromotionId == p.promotionId && it.productId == option.productId }
                        // Whole units only, capped at MAX_GIFT_LINES, minus gifts of this product
                        // the promotion already produced; e.g. 3.6 units with 1 existing make 2
                        // gift rows.
                        val toCreate = (units.setScale(0, RoundingMode.DOWN).min(BigDecimal(MAX_GIFT_LINES)).toInt() - existing).coerceAtLeast(0).coerceAtMost(MAX_GIFT_LINES)
                        repeat(toCreate) {
                            gifts.add(PromotionGift(option.productId, null, BigDecimal.ONE, p.promotionId, reason = ruleName))
                        }
                        // Gift value only affects BestOnly ranking; it is not added to the
                        // discount.
                        giftRankingValue = giftRankingValue.add(rankRewardSaving(option.rankingPrice ?: BigDecimal.ZERO).multiply(BigDecimal(toCreate)))
                    }
                    // Percentage of the full price of the rewarded units; e.g. 2 units at 10 with
                    // 50 percent give 10.0000.
                    RewardType.Percentage -> total = total.add(distributeRewardDiscount(cart, option.productId, units, discounts) { unitPrice, eligibleUnits ->
                        unitPrice.multiply(eligibleUnits).multiply(option.percentage ?: BigDecimal.ZERO)
                            .divide(HUNDRED, MONEY_SCALE, RoundingMode.HALF_UP)
                    })
                    // A fixed amount per rewarded unit, capped per line by
                    // distributeRewardDiscount.
                    RewardType.FixedValue -> total = total.add(distributeRewardDiscount(cart, option.productId, units, discounts) { unitPrice, eligibleUnits ->
                        (option.value ?: BigDecimal.ZERO).multiply(eligibleUnits)
                    })
                }
            }
        } else if (rule.rewardType == RewardType.Free && !rule.rewardCategory.isNullOrBlank()) {
            // Without reward options, a Free reward with a category makes the rewarded units of
            // that category free, as line discounts.
            val giftItems = cart.eligible.filter { cart.lines[it].category.equals(rule.rewardCategory, ignoreCase = true) }
            total = total.add(distributeRewardDiscount(cart, giftItems, totalRewardUnitsRequested, discounts) { unitPrice, units ->
                unitPrice.multiply(units)
            })
        }

        return if (total > BigDecimal.ZERO || gifts.isNotEmpty()) RuleCandidate(p, rule, total, gifts, discounts, giftRankingValue = giftRankingValue) else null
    }

    /**
     * For each matching line, discounts one unit per full interval on that line; counts are not
     * pooled across lines.
     */
    private fun nthItem(p: Promotion, rule: PromotionRule, cart: EvalCart): RuleCandidate? {
        if (rule.nthItemInterval <= 0) return null
        val items = eligibleItems(rule.nthItemProductIds, rule.nthItemCategories, cart)
        if (items.isEmpty()) return null
        val discounts = mutableListOf<Pair<Int, BigDecimal>>()
        var total = BigDecimal.ZERO
        items.forEach { idx ->
            val line = cart.lines[idx]
            // Example: 7 units with an interval of 3 discount 2 units.
            val count = line.quantity.divide(BigDecimal(rule.nthItemInterval), 0, RoundingMode.DOWN)
            if (count <= BigDecimal.ZERO) return@forEach
            val base = line.unitPrice.multiply(count)
            // A positive percentage takes precedence over a fixed value; the fixed value is
            // applied once per discounted unit.
            val amount = if (rule.nthItemDiscountPercentage > BigDecimal.ZERO) base.multiply(rule.nthItemDiscountPercentage).divide(HUNDRED, MONEY_SCALE, RoundingMode.HALF_UP) else {
                val value = rule.nthItemDiscountValue ?: BigDecimal.ZERO
                if (value <= BigDecimal.ZERO) return@forEach
                value.multiply(count)
            }
            // Capped at the line's subtotal before discount, not at its current remainder.
            val safe = normalizeDiscount(amount, line.subtotalBeforeDiscount)
            if (safe > BigDecimal.ZERO) {
                discounts.add(idx to safe)
                total = total.add(safe)
            }
        }
        return if (total > BigDecimal.ZERO) RuleCandidate(p, rule, total, emptyList(), discounts) else null
    }

    /**
     * Picks the highest spend tier the current receipt base reaches and offers it as a receipt
     * discount, with no line discounts.
     */
    private fun tiered(p: Promotion, rule: PromotionRule, cart: EvalCart): RuleCandidate? {
        if (rule.tieredSteps.isEmpty()) return null
        val base = cart.receiptBase()
        // Example: base 120 with tiers at 50 and 100 uses the 100 tier; a base below every tier
        // yields no candidate.
        val step = rule.tieredSteps.filter { base >= it.minSpend }.maxByOrNull { it.minSpend } ?: return null
        // A positive percentage is applied to the base; otherwise the tier's fixed value is used
        // as a flat amount.
        val amount = if ((step.discountPercentage ?: BigDecimal.ZERO) > BigDecimal.ZERO) {
            base.multiply(step.discountPercentage!!).divide(HUNDRED, MONEY_SCALE, RoundingMode.HALF_UP)
        } else {
            val value = step.discountValue ?: BigDecimal.ZERO
            if (value <= BigDecimal.ZERO) return null
            value
        }
        val safe = normalizeDiscount(amount, base)
        return if (safe > BigDecimal.ZERO) RuleCandidate(p, rule, safe, emptyList(), emptyList(), ticketDiscount = safe) else null
    }

    /**
     * Prices as many full bundles as the matching quantity allows at the bundle price, and turns
     * the saving into line discounts.
     */
    private fun mixAndMatch(p: Promotion, rule: PromotionRule, cart: EvalCart): RuleCandidate? {
        if (rule.mixAndMatchRequiredCount <= 0 || rule.mixAndMatchBundlePrice <= BigDecimal.ZERO) return null
        val eligible = cart.eligible.filter {
            val line = cart.lines[it]
            (rule.mixAndMatchCategories.isNotEmpty() && rule.mixAndMatchCategories.contains(line.category ?: "")) ||
                (rule.mixAndMatchProductIds.isNotEmpty() && rule.mixAndMatchProductIds.contains(line.productId))
        }
        if (eligible.isEmpty()) return null
        val count = eligible.fold(BigDecimal.ZERO) { acc, i -> acc.add(cart.lines[i].quantity) }
        // Example: required count 3 and 7 matching units give 2 bundles, 6 units.
        val bundles = count.divide(BigDecimal(rule.mixAndMatchRequiredCount), 0, RoundingMode.DOWN).toInt()
        if (bundles <= 0) return null
        val unitsNeeded = BigDecimal(bundles).multiply(BigDecimal(rule.mixAndMatchRequiredCount))
        var remaining = unitsNeeded
        var eligibleSubtotal = BigDecimal.ZERO
        eligible.forEach { idx ->
            if (remaining <= BigDecimal.ZERO) return@forEach
            // The bundle units are taken from matching lines in cart order, whole units only, to
            // measure what those units cost at full price.
            val units = cart.lines[idx].quantity.min(remaining).setScale(0, RoundingMode.DOWN)
            if (units > BigDecimal.ZERO) {
                eligibleSubtotal = eligibleSubtotal.add(cart.lines[idx].unitPrice.multiply(units))
                remaining = remaining.subtract(units)
            }
        }
        val total = rule.mixAndMatchBundlePrice.multiply(BigDecimal(bundles))
        // Example: A 2 units at 10 and B 2 units at 8 with a bundle of 3 at 20 take A 2 and B 1,
        // subtotal 28, discount 8.
        val discount = normalizeDiscount(eligibleSubtotal.subtract(total), eligibleSubtotal)
        if (discount <= BigDecimal.ZERO) return null
        remaining = discount
        val discounts = mutableListOf<Pair<Int, BigDecimal>>()
        // The saving goes to matching lines in cart order, each up to its remainder; in the
        // example above all 8 land on A.
        eligible.forEach { idx ->
            if (remaining <= BigDecimal.ZERO) return@forEach
            val alloc = remaining.min(cart.remainingOf(idx))
            if (alloc > BigDecimal.ZERO) {
                discounts.add(idx to alloc)
                remaining = remaining.subtract(alloc)
            }
        }
        // The candidate reports what was allocated, which is less than the saving when the
        // remainders run out.
        val allocated = discounts.fold(BigDecimal.ZERO) { a, b -> a.add(b.second) }
        return if (allocated > BigDecimal.ZERO) RuleCandidate(p, rule, allocated, emptyList(), discounts) else null
    }

    /**
     * Chooses the quantity break step matching the total quantity of the trigger lines and
     * reprices every trigger line at that step.
     */
    private fun quantityBreak(p: Promotion, rule: PromotionRule, cart: EvalCart): RuleCandidate? {
        // A trigger product takes precedence over a trigger category; with neither set the rule
        // matches nothing.
        val eligible = triggerItems(rule.quantityBreakProductId, rule.quantityBreakCategory, cart)
        if (eligible.isEmpty()) return null
        val qty = eligible.fold(BigDecimal.ZERO) { acc, i -> acc.add(cart.lines[i].quantity) }
        // A step matches when quantity is within its minimum and its optional maximum, both
        // inclusive; among matches the highest minimum wins.
        val step = rule.quantityBreakSteps
            .filter { qty >= BigDecimal(it.minQuantity) && it.maxQuantity.let { max -> max == null || qty <= BigDecimal(max) } }
            .maxByOrNull { it.minQuantity } ?: return null

        val discounts = mutableListOf<Pair<Int, BigDecimal>>()
        var total = BigDecimal.ZERO
        eligible.forEach { idx ->
            val line = cart.lines[idx]
            // Precedence is fixed unit price, then percentage off, then amount off per unit; a
            // step with none of them leaves the line alone.
            val newUnit = when {
                (step.unitPrice ?: BigDecimal.ZERO) > BigDecimal.ZERO -> step.unitPrice
                (step.discountPercentage ?: BigDecimal.ZERO) > BigDecimal.ZERO ->
                    line.unitPrice.multiply(BigDecimal.ONE.subtract(step.discountPercentage!!.divide(HUNDRED, 6, RoundingMode.HALF_UP)))
                (step.discountValue ?: BigDecimal.ZERO) > BigDecimal.ZERO -> line.unitPrice.subtract(step.discountValue!!)
                else -> return@forEach
            }
            val oldLine = line.unitPrice.multiply(line.quantity)
            val newLine = newUnit!!.multiply(line.quantity)
            // Example: unit 10, 5 units, 20 percent makes the new unit 8 and the discount 10; a
            // fixed price above the current price yields zero and the line is skipped.
            val discount = normalizeDiscount(oldLine.subtract(newLine), oldLine)
            if (discount > BigDecimal.ZERO) {
                discounts.add(idx to discount)
                total = total.add(discount)
            }
        }
        return if (total > BigDecimal.ZERO) RuleCandidate(p, rule, total, emptyList(), discounts) else null
    }

    /**
     * Fills the required slots into bundles from priced lines, one bundle per pass, and prices
     * each bundle at the set price.
     */
    private fun productSet(p: Promotion, rule: PromotionRule, cart: EvalCart): RuleCandidate? {
        val requiredSlots = rule.productSetSlots.filter { it.isRequired }
        // Optional slots are ignored; a set price of zero is allowed and makes the bundle free.
        if (requiredSlots.isEmpty() || rule.productSetPrice < BigDecimal.ZERO) return null
        val pricedItems = cart.eligible.filter { cart.lines[it].unitPrice > BigDecimal.ZERO }
        val available = HashMap<Int, BigDecimal>()
        pricedItems.forEach { available[it] = cart.lines[it].quantity }
        val allocated = HashMap<Int, BigDecimal>()
        var total = BigDecimal.ZERO

        // Build bundles greedily until a required slot can no longer be filled.
        while (true) {
            val taken = LinkedHashMap<Int, BigDecimal>()
            var complete = true
            for (slot in requiredSlots) {
                var need = slotQuantity(slot)
                for (idx in pricedItems) {
                    if (need <= BigDecimal.ZERO) break
                    if (!slotMatches(cart.lines[idx], slot.productId, slot.category)) continue
                    // taken is shared across slots, so a line matching two slots is not counted
                    // twice within a bundle.
                    val already = taken[idx] ?: BigDecimal.ZERO
                    // Only whole free units can fill a slot; e.g. 2.5 available with 1 taken
                    // leaves 1.
                    val free = (available[idx] ?: BigDecimal.ZERO).subtract(already).setScale(0, RoundingMode.FLOOR)
                    if (free >= BigDecimal.ONE) {
                        val take = free.min(need)
                        taken[idx] = already.add(take)
                        need = need.subtract(take)
                    }
                }
                if (need > BigDecimal.ZERO) {
                    complete = false
                    break
                }
            }
            if (!complete || taken.isEmpty()) break

            val bundleItems = taken.keys.toList()
            val bundleSubtotal = bundleItems.fold(BigDecimal.ZERO) { acc, idx -> acc.add(cart.lines[idx].unitPrice.multiply(taken.getValue(idx))) }
            // A bundle cheaper than the set price gives no discount but still consumes its units.
            val bundleDiscount = normalizeDiscount(bundleSubtotal.subtract(rule.productSetPrice), bundleSubtotal)
            if (bundleDiscount > BigDecimal.ZERO) {
                // Spread the bundle discount by line value; the last line takes the rounding remainder.
                var spread = BigDecimal.ZERO
                bundleItems.forEachIndexed { i, idx ->
                    val share = if (i == bundleItems.size - 1) {
                        bundleDiscount.subtract(spread)
                    } else {
                        // Example: A at 10 and B at 8 in a bundle priced 15 have a 3 discount; A
                        // gets 3 times 10 over 18, which is 1.6667, and B gets the remainder
                        // 1.3333.
                        val portion = bundleDiscount.multiply(cart.lines[idx].unitPrice.multiply(taken.getValue(idx)))
                            .divide(bundleSubtotal, MONEY_SCALE, RoundingMode.HALF_UP)
                        spread = spread.add(portion)
                        portion
                    }
                    allocated[idx] = (allocated[idx] ?: BigDecimal.ZERO).add(share)
                }
                total = total.add(bundleDiscount)
            }
            bundleItems.forEach { idx -> available[idx] = (available[idx] ?: BigDecimal.ZERO).subtract(taken.getValue(idx)) }
        }

        if (total <= BigDecimal.ZERO) return null
        // Each line's accumulated share is capped by its current remainder, so the candidate's
        // discount can be below the bundle total.
        val discounts = allocated.entries.sortedBy { it.key }.map { (idx, amount) -> idx to normalizeDiscount(amount, cart.remainingOf(idx)) }
        val sum = discounts.fold(BigDecimal.ZERO) { acc, d -> acc.add(d.second) }
        return if (sum > BigDecimal.ZERO) RuleCandidate(p, rule, sum, emptyList(), discounts) else null
    }

    /**
     * Offers the gift of every tier the receipt base reaches, not just the highest, as a gift-only
     * candidate.
     */
    private fun spendGift(p: Promotion, rule: PromotionRule, cart: EvalCart, existingGifts: List<PromotionGift>): RuleCandidate? {
        if (rule.spendAndGetGiftTiers.isEmpty()) return null
        val base = cart.receiptBase()
        val eligibleTiers = rule.spendAndGetGiftTiers
            .filter { base >= it.minSpend }
            .sortedByDescending { it.minSpend }
        if (eligibleTiers.isEmpty()) return null
        val ruleName = rule.name ?: rule.ruleType.name
        // Tiers with an EMPTY_UUID gift product, or whose product this promotion already gave
        // through its gift rules, are skipped.
        val gifts = eligibleTiers.asSequence()
            .filter { it.giftProductId != EMPTY_UUID }
            .filter { tier -> existingGifts.none { it.sourcePromotionId == p.promotionId && it.productId == tier.giftProductId } }
            .map { PromotionGift(it.giftProductId, it.giftProductName, it.giftQuantity, p.promotionId, reason = ruleName) }
            .toList()
        // Discount is zero and gift ranking value is left at zero, so under BestOnly this
        // candidate scores zero.
        return if (gifts.isNotEmpty()) RuleCandidate(p, rule, BigDecimal.ZERO, gifts) else null
    }

    /**
     * With no product and no category filter, every eligible line is in scope; otherwise a line
     * matches by product id or by category.
     */
    private fun eligibleItems(products: List<UUID>, categories: List<String>, cart: EvalCart): List<Int> {
        if (products.isEmpty() && categories.isEmpty()) return cart.eligible
        val productSet = products.toHashSet()
        // Categories are compared trimmed and in lower case, and blank entries are dropped.
        val categorySet = categories.filter { it.isNotBlank() }.map { it.trim().lowercase() }.toHashSet()
        return cart.eligible.filter { idx ->
            val line = cart.lines[idx]
            productSet.contains(line.productId) || categorySet.contains(line.category?.trim()?.lowercase().orEmpty())
        }
    }

    /**
     * Product id takes precedence over category; category comparison ignores case; with neither
     * set nothing matches.
     */
    private fun triggerItems(productId: UUID?, category: String?, cart: EvalCart): List<Int> {
        return when {
            productId != null && productId != EMPTY_UUID -> cart.eligible.filter { cart.lines[it].productId == productId }
            !category.isNullOrBlank() -> cart.eligible.filter { cart.lines[it].category.equals(category, ignoreCase = true) }
            else -> emptyList()
        }
    }

    /** Per-slot quantity is treated as whole units (minimum 1) so a quantity-N slot plus its price is an N-pack
bundle. */
    private fun slotQuantity(slot: ProductSetSlot): BigDecimal {
        // Example: 2.7 becomes 2, and 0.4 floors to 0 and is raised to 1.
        return slot.quantity.setScale(0, RoundingMode.FLOOR).max(BigDecimal.ONE)
    }

    /** Product beats category; a blank category matches nothing. */
    private fun slotMatches(line: CouponLine, productId: UUID?, category: String?): Boolean {
        // Category comparison ignores case.
        if (productId != null && productId != EMPTY_UUID) return line.productId == productId
        if (!category.isNullOrBlank()) return line.category.equals(category, ignoreCase = true)
        return false
    }

    /**
     * All checks must pass; a list that is empty, such as channels or delivery modes, puts no
     * restriction on that dimension.
     */
    private fun isScopeMatched(p: Promotion, ctx: CouponContext): Boolean {
        if (p.isDiscontinued) return false
        if (p.dateStatus(ctx.businessDate) != CouponDateStatus.Active) return false
        if (!storeMatched(ctx.storeId, p.stores)) return false
        if (!customerMatched(ctx, p.customers, p.customerTiers, p.customerCategories)) return false
        if (!periodMatched(p, ctx)) return false
        if (p.channels.isNotEmpty() && (ctx.channel == null || !p.channels.contains(ctx.channel))) return false
        if (p.deliveryModes.isNotEmpty() && (ctx.delivery == null || !p.deliveryModes.contains(ctx.delivery))) return false
        return true
    }

    /**
     * An empty store list matches every store; otherwise the context store must be set, not
     * EMPTY_UUID, and listed.
     */
    private fun storeMatched(storeId: UUID?, stores: List<UUID>): Boolean =
        stores.isEmpty() || (storeId != null && storeId != EMPTY_UUID && stores.contains(storeId))

/**
 * No periods means always valid; otherwise any one matching period is enough.
 */
private fun periodMatched(p: Promotion, ctx: CouponContext): Boolean =
        p.periods.isEmpty() || p.periods.any { periodMatches(it.days, it.timeStarts, it.timeEnds, ctx) }

    /** A promotion with no customer targeting matches everyone; every targeting dimension that is set must match
     *  the customer snapshot on the context. A targeted promotion with no customer context matches nobody. */
    private fun customerMatched(ctx: CouponContext, customers: List<UUID>, tiers: List<String>, categories: List<String>): Boolean {
        // The customer id must match exactly, while tier and category compare ignoring case.
        if (customers.isNotEmpty()) {
            val customerId = ctx.customerId
            if (customerId == null || customerId !in customers) return false
        }
        if (tiers.isNotEmpty()) {
            val tier = ctx.customerTier
            if (tier.isNullOrBlank() || tiers.none { it.equals(tier, ignoreCase = true) }) return false
        }
        if (categories.isNotEmpty()) {
            val category = ctx.customerCategory
            if (category.isNullOrBlank() || categories.none { it.equals(category, ignoreCase = true) }) return false
        }
        return true
    }

    /**
     * The day check uses the business date's weekday, and both time bounds are inclusive.
     */
    private fun periodMatches(days: List<DayOfWeek>, startTime: LocalTime?, endTime: LocalTime?, context: CouponContext): Boolean {
        if (days.isNotEmpty() && context.businessDate.dayOfWeek !in days) return false
        val time = context.businessTime
        return when {
            startTime == null && endTime == null -> true
            // A start after the end wraps past midnight; e.g. 22:00 to 02:00 accepts 23:30 and
            // 01:00 but not 12:00.
            startTime != null && endTime != null -> if (startTime.isAfter(endTime)) {
                !time.isBefore(startTime) || !time.isAfter(endTime)
            } else {
                !time.isBefore(startTime) && !time.isAfter(endTime)
            }
            // A single bound is open-ended: at or after the start, or at or before the end.
            startTime != null -> !time.isBefore(startTime)
            else -> !time.isAfter(endTime!!)
        }
    }

    /**
     * Spreads the reward-unit budget over the reward options, best saving per unit first, and
     * returns only options that received units.
     */
    private fun allocateRewardUnits(
        p: Promotion,
        cart: EvalCart,
        options: List<RewardOption>,
        existingGifts: List<PromotionGift>,
        budgetUnits: BigDecimal
    ): List<Pair<RewardOption, BigDecimal>> {
        if (budgetUnits <= BigDecimal.ZERO) return emptyList()
        data class Ranked(val option: RewardOption, val saving: BigDecimal, val available: BigDecimal, val oldIndex: Int)

        val ranked = mutableListOf<Ranked>()
        options.forEachIndexed { oldIndex, option ->
            if (option.productId == EMPTY_UUID) return@forEachIndexed
            if (option.rewardType == RewardType.Free) {
                // Free gifts are separate records, so all requested units may be represented as gift rows.
                val saving = option.rankingPrice ?: BigDecimal.ZERO
                // A Free option is offered the whole budget, so when it ranks first it takes every
                // unit.
                ranked.add(Ranked(option, rankRewardSaving(saving), budgetUnits, oldIndex))
            } else {
                val eligible = cart.eligible.filter { cart.lines[it].productId == option.productId }
                // Non-free options need at least one eligible line of their product with something
                // left to discount.
                if (eligible.isEmpty() || eligible.all { cart.remainingOf(it) <= BigDecimal.ZERO }) return@forEachIndexed
                // Saving is ranked at the highest unit price among that product's lines; a fixed
                // value is capped at that price.
                val maxPrice = eligible.maxOf { cart.lines[it].unitPrice }
                val saving = when (option.rewardType) {
                    RewardType.Percentage -> maxPrice.multiply(option.percentage ?: BigDecimal.ZERO).divide(HUNDRED, MONEY_SCALE, RoundingMode.HALF_UP)
                    RewardType.FixedValue -> (option.value ?: BigDecimal.ZERO).min(maxPrice)
                    else -> BigDecimal.ZERO
                }
                if (saving > BigDecimal.ZERO) {
                    val available = eligible.fold(BigDecimal.ZERO) { acc, idx -> acc.add(cart.lines[idx].quantity) }
                    ranked.add(Ranked(option, rankRewardSaving(saving), available, oldIndex))
                }
            }
        }

        val allocations = mutableListOf<Pair<RewardOption, BigDecimal>>()
        var remaining = budgetUnits
        // Ties on saving go to the option listed first; e.g. budget 3, a Free option saving 5 and
        // a percentage option saving 4 give the Free option all 3.
        ranked.sortedWith(compareByDescending<Ranked> { it.saving }.thenBy { it.oldIndex }).forEach { item ->
            if (remaining <= BigDecimal.ZERO) return@forEach
            val units = item.available.min(remaining)
            if (units > BigDecimal.ZERO) {
                allocations.add(item.option to units)
                remaining = remaining.subtract(units)
            }
        }
        return allocations
    }

    /**
     * Rounded to MONEY_SCALE so that rankings compare at the same scale.
     */
    private fun rankRewardSaving(saving: BigDecimal): BigDecimal =
        saving.setScale(MONEY_SCALE, RoundingMode.HALF_UP)

    /**
     * Restricts the reward to eligible lines of the given product, then distributes as below.
     */
    private fun distributeRewardDiscount(
        cart: EvalCart,
        rewardProductId: UUID,
        unitsEarned: BigDecimal,
        lineDiscounts: MutableList<Pair<Int, BigDecimal>>,
        discountForUnits: (BigDecimal, BigDecimal) -> BigDecimal
    ): BigDecimal {
        val rewardItems = cart.eligible.filter { cart.lines[it].productId == rewardProductId }
        return distributeRewardDiscount(cart, rewardItems, unitsEarned, lineDiscounts, discountForUnits)
    }

    private fun distributeRewardDiscount(
        cart: EvalCart,
        rewardItems: List<Int>,
        unitsEarned: BigDecimal,
        lineDiscounts: MutableList<Pair<Int, BigDecimal>>,
        discountForUnits: (BigDecimal, BigDecimal) -> BigDecimal
    ): BigDecimal {
        // The lambda receives the unit price and the units on one line and returns the raw
        // discount for them.
        if (rewardItems.isEmpty()) return BigDecimal.ZERO
        val eligibleUnits = rewardItems.fold(BigDecimal.ZERO) { acc, idx -> acc.add(cart.lines[idx].quantity) }
        // No more units are rewarded than the reward lines hold.
        var remaining = eligibleUnits.min(unitsEarned)
        var total = BigDecimal.ZERO
        rewardItems.forEach { idx ->
            if (remaining <= BigDecimal.ZERO) return@forEach
            val line = cart.lines[idx]
            // Units are taken from lines in cart order; e.g. 3 earned over lines of 2 and 5 units
            // take 2 then 1.
            val units = line.quantity.min(remaining)
            val subtotal = line.unitPrice.multiply(units)
            val raw = discountForUnits(line.unitPrice, units)
            // Capped by both the price of those units and the line's current remainder.
            val safe = normalizeDiscount(raw, subtotal.min(cart.remainingOf(idx)))
            if (safe > BigDecimal.ZERO) {
                lineDiscounts.add(idx to safe)
                total = total.add(safe)
            }
            // Units count as used even when their capped discount is zero.
            remaining = remaining.subtract(units)
        }
        return total
    }

    /**
     * Returns zero when either the discount or the cap is not positive; otherwise the smaller of
     * the two at four decimals, e.g. 12.345678 with cap 20 gives 12.3457.
     */
    private fun normalizeDiscount(discount: BigDecimal, maxAmount: BigDecimal): BigDecimal {
        if (discount <= BigDecimal.ZERO || maxAmount <= BigDecimal.ZERO) return BigDecimal.ZERO
        return discount.min(maxAmount).setScale(MONEY_SCALE, RoundingMode.HALF_UP)
    }

    /**
     * A positive percentage takes precedence; a fixed value is per unit and capped at the line
     * subtotal, e.g. 3 units at 5 with value 7 give 21 capped to 15.
     */
    private fun calculateLineDiscount(line: CouponLine, quantity: BigDecimal, pct: BigDecimal?, value: BigDecimal?): BigDecimal {
        if (quantity <= BigDecimal.ZERO) return BigDecimal.ZERO
        val subtotal = line.unitPrice.multiply(quantity)
        if (subtotal <= BigDecimal.ZERO) return BigDecimal.ZERO
        val raw = when {
            pct != null && pct > BigDecimal.ZERO -> subtotal.multiply(pct).divide(HUNDRED, MONEY_SCALE, RoundingMode.HALF_UP)
            value != null && value > BigDecimal.ZERO -> value.multiply(quantity)
            else -> BigDecimal.ZERO
        }
        return normalizeDiscount(raw, subtotal)
    }

    /**
     * Unlike the line variant, a fixed value is applied once, capped at the base.
     */
    private fun calculateReceiptDiscount(base: BigDecimal, pct: BigDecimal?, value: BigDecimal?): BigDecimal {
        if (base <= BigDecimal.ZERO) return BigDecimal.ZERO
        val raw = when {
            pct != null && pct > BigDecimal.ZERO -> base.multiply(pct).divide(HUNDRED, MONEY_SCALE, RoundingMode.HALF_UP)
            value != null && value > BigDecimal.ZERO -> value
            else -> BigDecimal.ZERO
        }
        return normalizeDiscount(raw, base)
    }

    /**
     * Mutable view of the cart shared by every stage: which lines are eligible, what each has
     * already been discounted, and the receipt discount so far.
     */
    private class EvalCart(val lines: List<CouponLine>, initialTicketDiscount: BigDecimal) {
        /**
         * Indices into lines; every discount map and every stage works only with these indices.
         */
        val eligible: List<Int> = lines.indices.filter { lines[it].isPromotionEligible }
        private val lineDiscounts = HashMap<Int, BigDecimal>()
        /**
         * Seeded from the context, with a negative value treated as zero.
         */
        var ticketDiscount: BigDecimal = initialTicketDiscount.max(BigDecimal.ZERO)
            private set
        /**
         * Fixed at construction and used only as the final cap in evaluate.
         */
        val originalEligibleSubtotal: BigDecimal = eligible.fold(BigDecimal.ZERO) { acc, idx -> acc.add(lines[idx].subtotalBeforeDiscount) }

        init {
            // Existing line discounts are carried in, with negative values treated as zero, so
            // promotions start from what is left on each line.
            eligible.forEach { lineDiscounts[it] = lines[it].lineDiscount.max(BigDecimal.ZERO) }
        }

        fun discountOf(index: Int): BigDecimal = lineDiscounts[index] ?: BigDecimal.ZERO
        /**
         * Never negative, e.g. subtotal 20 with 25 discounted gives 0.
         */
        fun remainingOf(index: Int): BigDecimal = lines[index].subtotalBeforeDiscount.subtract(discountOf(index)).max(BigDecimal.ZERO)
        fun addLineDiscount(index: Int, amount: BigDecimal) {
            lineDiscounts[index] = discountOf(index).add(amount).setScale(MONEY_SCALE, RoundingMode.HALF_UP)
        }
        fun addTicketDiscount(amount: BigDecimal) {
            ticketDiscount = ticketDiscount.add(amount).setScale(MONEY_SCALE, RoundingMode.HALF_UP)
        }
        /**
         * Example: gross 100, line discounts 15 and receipt discount 10 give 75; the result is
         * floored at zero.
         */
        fun receiptBase(): BigDecimal {
            val gross = eligible.fold(BigDecimal.ZERO) { acc, idx -> acc.add(lines[idx].subtotalBeforeDiscount) }
            val lineDisc = eligible.fold(BigDecimal.ZERO) { acc, idx -> acc.add(discountOf(idx)) }
            return gross.subtract(lineDisc).subtract(ticketDiscount).max(BigDecimal.ZERO)
        }
    }

    /**
     * Result of a dry run: discount is the amount added to the total, lineDiscounts and
     * ticketDiscount are written to the cart when it wins, and giftRankingValue only affects
     * BestOnly ranking.
     */
    internal class RuleCandidate(
        val promotion: Promotion,
        val rule: PromotionRule,
        val discount: BigDecimal,
        val gifts: List<PromotionGift>,
        val lineDiscounts: List<Pair<Int, BigDecimal>> = emptyList(),
        val ticketDiscount: BigDecimal = BigDecimal.ZERO,
        val giftRankingValue: BigDecimal = BigDecimal.ZERO
    )
}
