package com.garnevel.feature.checkout

import com.garnevel.core.model.AddOn
import com.garnevel.core.model.AddOnItemOption
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductVariance
import com.garnevel.core.model.SalesChannelPrice
import com.garnevel.core.model.VarianceOption
import java.math.BigDecimal
import java.util.UUID

/**
 * Channel-specific pricing helpers.
 */
object SalesChannelPricing {

    /** Joins product code and channel code into a line variance code. */
    fun lineCode(productCode: String?, channelCode: String): String =
        "${productCode.orEmpty()}$CODE_SEPARATOR$channelCode"

    /**
     * Extracts the first channel code found in the given line variance codes.
     */
    fun channelCodeOf(varianceCodes: Collection<String>?): String? {
        for (code in varianceCodes.orEmpty()) {
            val idx = code.lastIndexOf(CODE_SEPARATOR)
            // lastIndexOf lets product codes that contain the separator still work: "A@B@POS"
            // gives "POS". A trailing separator such as "SKU@" is skipped.
            if (idx >= 0 && idx < code.lastIndex) return code.substring(idx + 1)
        }
        return null
    }

    /** Returns matching channel override for [channelId], if any. */
    fun find(prices: List<SalesChannelPrice>?, channelId: UUID?): SalesChannelPrice? {
        // EMPTY_UUID means no channel, the same as null, so the general prices apply.
        if (channelId == null || channelId == EMPTY_UUID || prices == null) return null
        return prices.firstOrNull { it.salesChannelId == channelId }
    }

    /**
     * Channels that can be offered as a dedicated line on this product,
     * plus those already present in [existingVarianceCodes].
     */
    fun offeredChannels(
        product: Product,
        existingVarianceCodes: Collection<String> = emptyList(),
    ): List<SalesChannelPrice> =
        product.channelPrices
            .filter { it.salesChannelId != EMPTY_UUID }
            .filter {
                // A channel that is no longer offered stays listed while a cart line already uses
                // its code, so that line can still be resolved.
                it.isOffered ||
                    lineCode(product.code, it.code) in existingVarianceCodes
            }
            .sortedBy { it.salesChannelId.toString() }

    /** Turns a channel override into a special-priced cart line variance. */
    fun toVariance(product: Product, price: SalesChannelPrice): ProductVariance =
        ProductVariance(
            productVarianceId = price.salesChannelId,
            productId = product.productId,
            options = listOf(VarianceOption(varianceId = EMPTY_UUID, option = price.name)),
            code = lineCode(product.code, price.code),
            buying = price.buying ?: product.buying,
            selling = price.selling ?: product.selling,
        )

    /** Selling price for one variance on [channelId]. */
    fun varianceSelling(variance: ProductVariance, channelId: UUID?): BigDecimal? =
        find(variance.channelPrices, channelId)?.selling ?: variance.selling

    /** Copy of [variance] with its selling price on [channelId]. */
    fun varianceOnChannel(variance: ProductVariance, channelId: UUID?): ProductVariance =
        variance.copy(selling = varianceSelling(variance, channelId))

    /**
     * Prepends a special channel line to the picked variances priced on the channel.
     * When the picked variances already carry a non-zero total, the special line is free.
     */
    fun variancesOnChannel(
        product: Product,
        channel: SalesChannelPrice?,
        picked: List<ProductVariance>,
    ): List<ProductVariance> {
        if (channel == null) return picked
        val inherited = picked.map { varianceOnChannel(it, channel.salesChannelId) }
        val special = toVariance(product, channel)
        // signum ignores scale, so 0.00 and 0 both count as unpriced. With picked lines worth 5.00
        // the special line is zeroed, so the price is not counted twice.
        val alreadyPriced = inherited.sumOf { it.selling ?: BigDecimal.ZERO }.signum() != 0
        return listOf(
            if (alreadyPriced) {
                // Buying is zeroed with selling, so the free line adds no cost either.
                special.copy(buying = BigDecimal.ZERO, selling = BigDecimal.ZERO)
            } else {
                special
            }
        ) + inherited
    }

    /** Whether any non-discontinued variance has a non-zero selling price on the channel. */
    fun hasPricedVariances(product: Product, channelId: UUID?): Boolean =
        product.variances
            .filterNot { it.isDiscontinued }
            .any { (varianceSelling(it, channelId)?.signum() ?: 0) != 0 }

    /** Reprices every variance option in [groups] for [channelId]. */
    fun varianceGroupsFor(
        groups: List<VarianceGroup>,
        channelId: UUID?,
    ): List<VarianceGroup> = groups.map { group ->
        val options = group.options.map { option ->
            val channelVariance = varianceOnChannel(option.productVariance, channelId)
            // A variance with no selling price shows 0 on the option.
            option.copy(productVariance = channelVariance, price = channelVariance.selling ?: BigDecimal.ZERO)
        }
        group.copy(options = options)
    }

    /** Product-level price on a channel, otherwise the general base price. */
    fun productPrice(product: Product, basePrice: BigDecimal, channelId: UUID?): BigDecimal =
        find(product.channelPrices, channelId)?.selling ?: basePrice

    /** Whether an add-on is active on [channelId]; offered when no override exists. */
    fun isAddOnOffered(definition: AddOn, channelId: UUID?): Boolean = find(definition.channelPrices, channelId)?.isActive ?: true

    /** Product-specific add-on price beats master-channel price before generic fallback. */
    fun addOnUnitPrice(option: AddOnItemOption, definition: AddOn, channelId: UUID?): BigDecimal =
        find(option.channelPrices, channelId)?.selling ?: (
            find(definition.channelPrices, channelId)?.selling?.let { base ->
                base.takeIf {
                    (option.priceFactor.compareTo(BigDecimal.ONE) == 0 && option.priceAdjustment.signum() == 0) ||
                        option.priceFactor.signum() <= 0
                } ?: base.multiply(option.priceFactor).add(option.priceAdjustment)
            }
                ?: option.unitPrice(definition)
            )

    /** Applies channel availability and add-on prices; groups left without options are dropped. */
    fun addOnGroupsFor(
        groups: List<AddOnGroup>,
        product: Product,
        masters: Map<UUID, AddOn>,
        channelId: UUID?,
    ): List<AddOnGroup> {
        // With no channel, the groups are returned untouched.
        if (channelId == null || channelId == EMPTY_UUID) return groups
        return groups.map { group ->
            val options = group.options.mapNotNull { option ->
                val master = masters[option.addOnId] ?: return@mapNotNull option
                // An inactive channel override removes the option. This may leave the group empty,
                // and then the group is dropped.
                if (!isAddOnOffered(master, channelId)) return@mapNotNull null
                // The product's own channel price wins. Next the master channel price is scaled:
                // base 2.00, factor 1.5 and adjustment 0.50 give 3.50. A factor of 1 with no
                // adjustment, or a factor of zero or below, uses the base as is.
                option.copy(
                    unitPrice = product.addOns
                        .firstOrNull { it.addOnId == option.addOnId }
                        ?.let { addOnUnitPrice(it, master, channelId) } ?: option.unitPrice,
                )
            }
            group.copy(options = options)
        }.filter { it.options.isNotEmpty() }
    }

    /** Separator between product code and sales-channel code. */
    const val CODE_SEPARATOR = '@'
}
