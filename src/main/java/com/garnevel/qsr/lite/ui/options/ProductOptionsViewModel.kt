package com.garnevel.qsr.lite.ui.options

import com.garnevel.core.model.AddOn
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.SalesChannelPricing
import com.garnevel.feature.checkout.VarianceGroup
import com.garnevel.feature.checkout.VarianceOptionView
import com.garnevel.feature.checkout.restoreAddOnChoices
import com.garnevel.feature.checkout.restoreVarianceChoices
import com.garnevel.qsr.lite.di.AppContainer
import com.garnevel.qsr.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.math.MathContext
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.garnevel.feature.checkout.ConfiguredLine

/**
 * The POS Product Options page (ViewModel); it talks to [PosViewModel]. Loads the product and its
 * variances/add-ons (async read), then hands the configured line to [PosViewModel] and signals dismiss.
 *
 * [editLineId] non-`null` edits that cart line (pre-fills variances/add-ons/discount; the action
 * updates rather than appends); `null` adds a new one.
 */
class ProductOptionsViewModel(
    private val container: AppContainer,
    private val productId: UUID,
    private val editLineId: UUID? = null,
) {
    private val pos = container.posViewModel

    private val _state = MutableStateFlow(ProductOptionsUiState())
    val state: StateFlow<ProductOptionsUiState> = _state.asStateFlow()

    private var product: Product? = null

    private var baseAddOnGroups: List<AddOnGroup> = emptyList()
    private var baseVarianceGroups: List<VarianceGroup> = emptyList()
    private var addOnMasters: Map<UUID, AddOn> = emptyMap()

    /** Load the product + its add-ons/variances and seed the defaults (or, when editing, the line's
     *  recorded options + its discount). A missing product or edit line marks the state not-found. */
    fun onAppear(salesChannelLabel: String = "Sales channel") {
        container.scope.launch {
            val p = withContext(Dispatchers.IO) { container.productStore.getById(productId) }

            if (p == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }
            product = p
            // The sentinel id is filtered out so the store lookups never ask for it, and the set
            // removes duplicate ids.
            val varianceIds = p.variances.flatMap { it.options }.map { it.varianceId }.filter { it != EMPTY_UUID }.toSet()

            val addOnIds = p.addOns.map { it.addOnId }.filter { it != EMPTY_UUID }.toSet()
            val masters = withContext(Dispatchers.IO) { container.varianceStore.byIds(varianceIds) }.associateBy { it.varianceId }
            val addOns = withContext(Dispatchers.IO) { container.addOnStore.byIds(addOnIds) }.associateBy { it.addOnId }
            // Kept for selectVariance, which re-resolves the add-on groups whenever the sales
            // channel changes.
            addOnMasters = addOns
            baseAddOnGroups = ProductOptionsAssembler.addOnGroups(p, addOnMasters)
            baseVarianceGroups = ProductOptionsAssembler.varianceGroups(p, masters)
            val scGroup = salesChannelGroup(p, salesChannelLabel)
            val line = editLineId?.let { pos.choiceLineFor(it) }

            // An edit whose cart line no longer exists shows not-found, so confirming can never
            // append it as a new line.
            if (editLineId != null && line == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }
            // The sales-channel group joins the restore so an edited line gets back its recorded
            // channel along with its variances; that channel, read next, decides which variance
            // and add-on groups apply.
            val groupsForRestore = listOfNotNull(scGroup) + baseVarianceGroups
            val selected: Map<UUID, UUID> = line?.let { restoreVarianceChoices(groupsForRestore, it.varianceCodes, it.varianceIds) } ?: emptyMap()
            val scOpt = selected[SALES_CHANNEL_GROUP_ID]
            val variances = listOfNotNull(scGroup) + SalesChannelPricing.varianceGroupsFor(baseVarianceGroups, scOpt)
            val addOnGroups = SalesChannelPricing.addOnGroupsFor(baseAddOnGroups, p, addOnMasters, scOpt)
            // An edited line restores its recorded add-on quantities together with its line
            // quantity. A new line starts from the included quantities of the base groups, before
            // any channel is applied.
            val preQty: Map<UUID, BigDecimal> = line?.let { restoreAddOnChoices(it.addOnItems, it.quantity) } ?: ProductOptionsAssembler.includedQuantities(baseAddOnGroups)
            _state.update {
                it.copy(
                    loading = false,
                    editing = line != null,
                    selectedVariance = selected,
                    addOnQty = preQty,
                    quantity = line?.quantity ?: BigDecimal.ONE,
                    editingDiscount = line?.discount ?: BigDecimal.ZERO,
                    editingPercent = line?.discountPercent,
                    productName = p.name, basePrice = p.selling,
                    varianceGroups = variances, addOnGroups = addOnGroups,
                )
            }
        }
    }

    /** The sales-channel selector group as a [VarianceGroup], built from the product's offered-channel
     *  prices. A channel with priced variances shows a zero selling price on its option. */
    private fun salesChannelGroup(product: Product, groupLabel: String): VarianceGroup? {
        val channels = SalesChannelPricing.offeredChannels(product)
        if (channels.isEmpty()) return null
        val options =
            channels.map { price ->
                val priced = SalesChannelPricing.hasPricedVariances(product, price.salesChannelId)
                val variance = SalesChannelPricing.toVariance(product, price)
                VarianceOptionView(
                    productVarianceId = price.salesChannelId, productVariance = variance,
                    label = price.name.ifBlank { price.code }, price = if (priced) BigDecimal.ZERO else variance.selling ?: BigDecimal.ZERO,
                    automationId = "salesChannel-${ price.code.ifBlank { price.salesChannelId.toString().take(8) } }",
                )
            }
        return VarianceGroup(groupId = SALES_CHANNEL_GROUP_ID, label = groupLabel, sortOrder = Int.MIN_VALUE, options = options)
    }

    /** Toggle a variance selection — single-select per group. Changing a non-sales-channel group just
     *  updates the selection. Changing the sales-channel group re-resolves the now-active channel's
     *  variance + add-on groups and keeps only the add-on quantities whose add-on is still offered. */
    fun selectVariance(groupId: UUID, productVarianceId: UUID) {
        _state.update { state ->
            val map = state.selectedVariance.toMutableMap().apply {
                // Single-select per group: tapping the chosen option clears it, and tapping
                // another replaces it.
                if (get(groupId) == productVarianceId) remove(groupId)  // tapping the selected option clears it
                else put(groupId, productVarianceId)
            }
            if (groupId != SALES_CHANNEL_GROUP_ID) return@update state.copy(selectedVariance = map, validationError = "")

            // Until the product has loaded, a channel change only records the selection.
            val p = product ?: return@update state.copy(selectedVariance = map, validationError = "")
            val scOpt = map[SALES_CHANNEL_GROUP_ID]
            val baseServes = SalesChannelPricing.addOnGroupsFor(baseAddOnGroups, p, addOnMasters, scOpt)
            val baseServeIds = baseServes.flatMap { it.options }.map { it.addOnId }.toSet()
            // The channel group itself is kept as it is, since its options do not depend on the
            // choice. Only the other variance groups are rebuilt for the new channel.
            val newVariances = state.varianceGroups.filter { it.groupId == SALES_CHANNEL_GROUP_ID } +
                SalesChannelPricing.varianceGroupsFor(baseVarianceGroups, scOpt)
            // Existing selections are not reset, so a quantity for an add-on both channels offer
            // carries over unchanged.
            val newQty = state.addOnQty.filterKeys { it in baseServeIds } // drop add-ons no longer offered, keep the rest's qty
            state.copy(varianceGroups = newVariances, addOnGroups = baseServes, selectedVariance = map,
                addOnQty = newQty, validationError = "")

        }
    }

    /** Toggle an add-on on/off; in a single-select group picking another swaps it, clearing the rest. */
    fun toggleAddOn(group: AddOnGroup, option: AddOnOptionView) {
        _state.update { state ->
            val q = state.addOnQty.toMutableMap()
            if (group.singleSelect) {
                // "On" is read from the state before the group is zeroed. Tapping the active
                // option leaves the whole group at zero; tapping another leaves only that option
                // at one.
                val on = (state.addOnQty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
                // Every option in the group is written as zero rather than removed, so the map
                // keeps an explicit off entry for each one.
                group.options.forEach { q[it.addOnId] = BigDecimal.ZERO }
                if (!on) q[option.addOnId] = BigDecimal.ONE
            } else {
                val on = (state.addOnQty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
                q[option.addOnId] = if (on) BigDecimal.ZERO else BigDecimal.ONE
            }
            state.copy(addOnQty = q, validationError = "")
        }
    }

    /** Raise an add-on quantity, capped at its `maxAllowed`. */
    fun incrementAddOn(option: AddOnOptionView) {
        _state.update { state ->
            val q = state.addOnQty[option.addOnId] ?: BigDecimal.ZERO

            // With maxAllowed 3, a quantity of 3 is left unchanged.
            if (q < option.maxAllowed) { // a stepper raise is capped at max

                state.copy(addOnQty = state.addOnQty + (option.addOnId to q + BigDecimal.ONE))

            } else state

        }
    }

    /** Lower an add-on quantity, floored at 0 (0 = off, no negative). */
    fun decrementAddOn(option: AddOnOptionView) {
        _state.update { state ->
            val q = state.addOnQty[option.addOnId] ?: BigDecimal.ZERO

            // Any quantity at or below one, including a fractional one like 0.5, drops straight to
            // 0.
            val next = if (q <= BigDecimal.ONE) BigDecimal.ZERO else q - BigDecimal.ONE

            state.copy(addOnQty = state.addOnQty + (option.addOnId to next))

        }
    }

    /** Raise the line quantity (how many of this product the cashier is ordering at once). No upper cap. */
    fun incrementQuantity() {
        _state.update { it.copy(quantity = it.quantity + BigDecimal.ONE) }
    }

    /** Lower the line quantity, floored at 1 (a line can't hold zero, so there is no 0 tap). */
    fun decrementQuantity() {
        _state.update {
            if (it.quantity > BigDecimal.ONE) it.copy(quantity = it.quantity - BigDecimal.ONE) else it
        }
    }

    /** The configured line total AFTER the line's line-discount, never below zero. */
    fun previewTotal(s: ProductOptionsUiState): BigDecimal? {
        val p = product ?: return null
        val gross = ProductOptionsAssembler.previewTotal(listOf(configuredOptionsLine(p, s)))

        val pct = s.editingPercent

        // A percent discount takes precedence over the fixed amount. For example, gross 20.00 at
        // 15% gives 0.15 × 20.00 = 3.00 off, for a total of 17.00.
        val discountValue = pct?.let { gross.multiply(it.divide(BigDecimal("100"), MathContext.DECIMAL128)) } ?: s.editingDiscount

        // A fixed discount of 25.00 on a gross of 20.00 would come to -5.00, so the total is
        // clamped to 0.
        return (gross - discountValue).let { if (it < BigDecimal.ZERO) BigDecimal.ZERO else it }
    }

    /** Validate, then hand the configured line to [PosViewModel] (append on Add, replace on Edit, so an
     *  Edit saves the changed modifiers) and dismiss. */
    fun confirm() {
        // The state is read once, so validation and the built line both see the same selection.
        val uiState = _state.value
        val p = product
        // Before the product loads, confirm does nothing.
        if (p == null) return
        ProductOptionsAssembler.validate(
            uiState.varianceGroups, uiState.addOnGroups, uiState.selectedVarianceIds, uiState.addOnQty,
        )?.let { message ->
            _state.update {
                it.copy(
                    validationError = message, validationShown = true,
                    validationProblem = ProductOptionsAssembler.problem(
                        uiState.varianceGroups, uiState.addOnGroups, uiState.selectedVarianceIds, uiState.addOnQty,
                    ),
                )
            }
            return // an invalid pick never enters the cart
        }

        val line = configuredOptionsLine(p, uiState)
        val edit = editLineId

        // An edit replaces the line in place, so its cart position is unaffected by the change.
        if (edit == null) pos.addConfiguredLine(line) else pos.replaceConfiguredLine(edit, line)

        _state.update { it.copy(done = true) }

    }
}

/**
 * [ConfiguredLine] for the current options state. When a sales channel is selected and the
 * product has a price for it, the variances are repriced for that channel (the channel's own
 * pseudo-variance is left out) before the line is configured with the [ProductOptionsAssembler] totals.
 */
fun configuredOptionsLine(product: Product, state: ProductOptionsUiState): ConfiguredLine {
    var result = ProductOptionsAssembler
        .buildResult(state.varianceGroups, state.addOnGroups, state.selectedVarianceIds, state.addOnQty, state.quantity)

    // The channel id is read from selectedVariance under the reserved group key. With no channel
    // selected, or no price for that channel on the product, channelPrice is null and the
    // assembler result is configured unchanged.
    val channelPrice = state.selectedVariance[SALES_CHANNEL_GROUP_ID]
        ?.let { channelId -> product.channelPrices.find { it.salesChannelId == channelId } }
    if (channelPrice != null) {
        // Only the variances list is replaced; the add-ons and quantity in the built result are
        // kept.
        result = result.copy(
            variances = SalesChannelPricing.variancesOnChannel(
                product,
                channelPrice,
                result.variances.filter { it.productVarianceId != channelPrice.salesChannelId },
            ),
        )
    }

    return ProductOptionsAssembler.configure(product, state.basePrice, result)
}

/**
 * Reserved variance-group id for the synthetic "Sales Channel" group. It doubles as the
 * `selectedVariance` map key for the selected channel.
 */
val SALES_CHANNEL_GROUP_ID: UUID = UUID.fromString("5a1e5c4a-0000-0000-0000-000000000001")
