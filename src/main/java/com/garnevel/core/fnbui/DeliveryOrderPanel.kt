/*
 * Builds the counter delivery-order screen in Compose. It covers a panel that holds an editable
 * draft, a fee card, an outside-area card, a ticket summary of a booked delivery, and shared row,
 * chip and banner helpers. The panel keeps the draft in local state and looks members up by phone
 * in a background coroutine. It asks DeliveryOrderRules for the visible channels, a quote and the
 * booking problem each time it recomposes. The fee cards hold no draft of their own: they read the
 * draft and its quote, and send every edit back as a new copy through their callback. All money
 * text is built from a currency symbol and a formatter passed in or taken from the pricing
 * snapshot.
 */
package com.garnevel.core.fnbui
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.CounterDeliveryChannel
import com.garnevel.core.model.DeliveryBooking
import com.garnevel.core.model.DeliveryBookingProblem
import com.garnevel.core.model.DeliveryFeeMode
import com.garnevel.core.model.DeliveryMember
import com.garnevel.core.model.DeliveryOrderDraft
import com.garnevel.core.model.DeliveryOrderRules
import com.garnevel.core.model.DeliveryPricingMode
import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.model.DeliveryQuote
import com.garnevel.core.model.DeliverySurchargeKind
import com.garnevel.core.model.DeliverySurchargeLine
import com.garnevel.core.model.NumberText
import java.math.BigDecimal
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Colour for discount, waived-fee and changed-fee rows in the fee breakdown.
 */
private val Success = Color(0xFF1E7A4C)
/**
 * Background and text colours shared by the below-minimum notice and the PIN-approval banner, so
 * both warnings look alike.
 */
private val WarningBg = Color(0xFFFFF4E3)
private val WarningFg = Color(0xFF5A2E0B)

/**
 * Puts the symbol straight in front of the formatted amount, with no space between them. When the
 * panel has no snapshot, the symbol is empty and only the number shows.
 */
fun deliveryMoney(symbol: String, amount: BigDecimal): String = symbol + NumberFormats.money(amount)

/**
 * Hosts one delivery order. The draft lives here and changes only through local assignments. The
 * quote and the booking problem are derived from it each time the panel recomposes. Member lookups
 * run in the composition's coroutine scope, so they are cancelled if the panel leaves the screen.
 */
@Composable
fun DeliveryOrderPanel(
    snapshot: DeliveryPricingSnapshot?,
    live: Boolean,
    initial: DeliveryOrderDraft,
    subtotal: BigDecimal,
    cashier: String,
    editing: Boolean,
    onLookupMember: suspend (String) -> DeliveryMember?,
    onRequestApproval: ((String) -> Unit) -> Unit,
    onBook: (DeliveryBooking) -> Unit,
    onRemove: () -> Unit,
    onSwitchToPickup: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    now: () -> LocalDateTime = { LocalDateTime.now() },
) {
    // Keyed on initial, so passing a different initial draft throws away local edits and starts
    // again from the new draft.
    var draft by remember(initial) { mutableStateOf(initial) }
    // True only while a lookup call is in flight. Two quick lookups can overlap, and whichever
    // finishes first clears it.
    var looking by remember { mutableStateOf(false) }
    // Counts as already looked up when the draft arrives with a member attached.
    var lookedUp by rememberSaveable { mutableStateOf(initial.member != null) }

    // Colour scheme read once per composition and used for the surface background.
    val c = MaterialTheme.colorScheme
    // Coroutines launched from this scope end when the panel leaves composition, so a pending
    // lookup cannot write to a draft that is no longer on screen.
    val scope = rememberCoroutineScope()

    // Looks the typed phone up in the background and attaches the member found.
    fun lookup() {
        // Trims the phone when the lookup starts; the member found is attached only if the draft
        // still has that phone when the call returns.
        val phone = draft.phone.trim()
        // The call runs outside the phone-debounce effect, so it is not cancelled by further
        // typing. The phone check after it is what drops stale results.
        scope.launch {
            looking = true
            val member = onLookupMember(phone)
            looking = false
            // A result for an old phone is discarded without marking the lookup done. Example: the
            // lookup starts for "0912345678", the cashier edits it to "0912345679", and the member
            // returned is ignored.
            if (draft.phone.trim() != phone) return@launch
            lookedUp = true
            // A null member is still stored, which clears any member attached earlier for a
            // different phone.
            draft = draft.copy(member = member)
        }
    }

    // Empty when there is no snapshot, so amounts then show without a currency symbol.
    val symbol = snapshot?.currencySymbol.orEmpty()
    // With no snapshot there are no channels, and the effect below leaves the draft's channel
    // alone.
    val channels = snapshot?.let { DeliveryOrderRules.visibleChannels(it.pricing) }.orEmpty()

    // Re-runs whenever the visible channel list changes. It falls back to the first visible
    // channel if the draft's channel has been hidden, so the draft never keeps a channel the
    // screen cannot offer.
    LaunchedEffect(channels) {
        if (channels.isNotEmpty() && draft.channel !in channels) {
            draft = draft.copy(channel = channels.first())
        }
    }

    // Auto-lookup once a plausible phone number has been typed — debounced so
    // it only fires after the cashier stops typing.
    LaunchedEffect(draft.phone) {
        // Needs at least nine characters from DeliveryOrderRules.digits. It skips numbers whose
        // attached member already has this trimmed phone, so a draft that arrives with its member
        // is not looked up again.
        if (DeliveryOrderRules.digits(draft.phone).length >= 9 && draft.member?.phone != draft.phone.trim()) {
            // Each change to draft.phone restarts this effect and cancels the pending delay. Only
            // a number left unchanged for 700 ms reaches lookup.
            delay(700)
            lookup()
        }
    }

    // now() is read on every recomposition, so the quote always uses the current clock. Previews
    // and tests can fix the time through the now parameter.
    val q = snapshot?.let { DeliveryOrderRules.quote(draft, it, subtotal, now()) }
    // Without a snapshot or a quote the panel reports NoAddress, so booking is blocked until
    // pricing data exists.
    val problem = if (snapshot != null && q != null) {
        DeliveryOrderRules.problem(draft, q, snapshot.deliveryFeeProductId)
    } else {
        DeliveryBookingProblem.NoAddress
    }

    // Fills the available height and carries the "deliveryPanel" test tag for UI tests.
    Surface(
        modifier = modifier.fillMaxHeight().fnbTestTag("deliveryPanel"),
        color = c.background,
    ) {
        // The title switches on editing, and the close icon calls onClose directly, without going
        // through the draft.
        PosScreenHeader(
            title = if (editing) "Edit delivery" else "Delivery order",
            onClose = onClose,
            closeContentDescription = "Close delivery order",
            closeTag = "deliveryCloseButton",
        ) {
        }
    }
}

/**
 * Renders the panel with no pricing snapshot, so the quote is null and the problem falls back to
 * NoAddress.
 */
@Preview(widthDp = 440, heightDp = 1276, name = "DeliveryOrderPanelPreview", showBackground = true)
@Composable
private fun DeliveryOrderPanelPreview() {
    // Wrapped in a theme and a surface so the colour scheme reads resolve as they do in the app.
    MaterialTheme {
        Surface {
            // The approval callback answers at once with a fixed name, and the lookup always finds
            // no member.
            DeliveryOrderPanel(
                snapshot = null,
                live = false,
                initial = DeliveryOrderDraft(),
                subtotal = BigDecimal("45000"),
                cashier = "Alex",
                editing = false,
                onLookupMember = { null },
                onRequestApproval = { onDone -> onDone("Jordan Lee") },
                onBook = {},
                onRemove = {},
                onSwitchToPickup = {},
                onClose = {},
            )
        }
    }
}

// ── Fee & promo ──────────────────────────────────────────────────────────────

@Composable
private fun FeeCard(
    draft: DeliveryOrderDraft,
    quote: DeliveryQuote,
    snapshot: DeliveryPricingSnapshot,
    subtotal: BigDecimal,
    money: (BigDecimal) -> String,
    onDraft: (DeliveryOrderDraft) -> Unit,
) {
    // Pricing settings decide whether the breakdown is per kilometre or per zone.
    val colors = MaterialTheme.colorScheme
    val config = snapshot.pricing
    // Rounded, outlined card. Its children are spaced 10 dp apart by the column itself.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(1.dp, colors.outlineVariant, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header row: zone badge, distance and ETA text, and the final fee on the right.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val zoneName = quote.zoneName
            // The badge appears only when the quote resolved a zone name.
            if (zoneName != null) {
                // Uses the zone's stored colour when it parses. A missing zone, a missing colour
                // or an unparseable one all fall back to the fixed accent.
                val accent = snapshot.zones.firstOrNull { it.deliveryZoneId == quote.zoneId }
                    ?.color?.let { parseColor(it) } ?: Color(0xFF0E7C8F)
                Text(
                    text = stringResource(R.string.dlv_zone_badge, zoneName),
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(accent)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            // Three cases: a known distance marked estimated, a known distance, and no distance at
            // all, which shows the zone wording.
            val distanceLine = when {
                quote.distanceKm != null && quote.distanceEstimated ->
                    stringResource(R.string.dlv_km_line_estimated, NumberText.km(quote.distanceKm!!))
                quote.distanceKm != null ->
                    stringResource(R.string.dlv_km_line, NumberText.km(quote.distanceKm!!))
                else -> stringResource(R.string.dlv_zone_line)
            }
            // Takes the leftover width, so the fee text stays pinned at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(distanceLine, color = colors.onSurfaceVariant, fontSize = 13.sp)
                // The ETA line is left out when the quote has no estimate.
                quote.etaMinutes?.let {
                    Text(
                        stringResource(R.string.dlv_eta, it),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
            // A zero fee shows the "free" text instead of a formatted zero. signum is used so that
            // values like 0.00 also count as zero.
            Text(
                if (quote.fee.signum() == 0) stringResource(R.string.dlv_free) else money(quote.fee),
                modifier = Modifier.fnbTestTag("deliveryFeeTotal"),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        // Itemised breakdown of the fee.
        Column(
            modifier = Modifier.fnbTestTag("deliveryFeeBreakdown"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Distance pricing shows a base line for config.baseKm and, only when extraKm is
            // positive, an extra line priced at perKmFee. Zone pricing shows one zone-fee line
            // instead.
            if (config.mode == DeliveryPricingMode.Distance) {
                BreakdownRow(stringResource(R.string.dlv_base, config.baseKm), money(quote.baseFee))
                if (quote.extraKm > 0) {
                    BreakdownRow(
                        stringResource(R.string.dlv_extra, quote.extraKm, money(config.perKmFee)),
                        money(quote.extraFee),
                    )
                }
            } else {
                // An empty name is passed when the quote has no zone, so the string still formats.
                BreakdownRow(stringResource(R.string.dlv_zone_fee, quote.zoneName ?: ""),
                    money(quote.baseFee))
            }
            // Each surcharge is shown as an addition with a leading "+".
            quote.surcharges.forEach { line ->
                BreakdownRow(surchargeLabel(line), "+" + money(line.amount))
            }
            // Bold subtotal of the fee before any promotion or manual change.
            BreakdownRow(stringResource(R.string.dlv_before_promo), money(quote.feeBeforePromo), true)
            // A manual fee replaces the promotion lines with one signed difference. Example: a
            // 15000 fee against 25000 before promo shows "-" plus money(10000). The label reads
            // "waived" for Free mode and "changed" otherwise.
            if (quote.manualOverride) {
                BreakdownRow(
                    label = stringResource(if (draft.feeMode == DeliveryFeeMode.Free) R.string.dlv_waived else R.string.dlv_changed),
                    value = signed(quote.fee - quote.feeBeforePromo, money),
                    color = Success,
                )
            } else {
                // Each promotion's discount is listed as a subtraction with a leading "-".
                quote.promotions.forEach { promo ->
                    BreakdownRow(promo.name, "-" + money(promo.discount), color = Success)
                }
            }
            // Divider between the itemised lines and the final amount.
            HorizontalDivider(color = colors.outlineVariant)
            // Same zero-means-free rule as the header fee, shown bold as the final line.
            BreakdownRow(
                label = stringResource(R.string.dlv_you_pay),
                value = if (quote.fee.signum() == 0) stringResource(R.string.dlv_free) else money(quote.fee),
                bold = true,
            )
        }

        // Shown only when the quote knows how much more the order needs for free delivery.
        quote.amountToFree?.let {
            Text(
                text = stringResource(R.string.dlv_add_for_free, money(it)),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }

        // Below minimum: shown as a warning.
        if (quote.belowMinimum) {
            // Falls back to zero for the text if belowMinimum is set without a minimum amount.
            val minimum = quote.minimumOrder ?: BigDecimal.ZERO
            // The shortfall comes from quote.amountToMinimum, not from subtracting the subtotal
            // here.
            Text(
                text = stringResource(
                    R.string.dlv_below_minimum,
                    money(minimum),
                    money(quote.amountToMinimum),
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(WarningBg)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .fnbTestTag("deliveryBelowMinimum"),
                color = WarningFg,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Fee-change controls.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Choosing Changed keeps the typed reason only if the mode was already Changed.
            // Switching in from another mode clears it. A second tap keeps Changed rather than
            // returning to Auto.
            ChoiceChip(
                label = stringResource(R.string.dlv_change_fee),
                icon = Icons.Outlined.Edit,
                iconTint = null,
                on = draft.feeMode == DeliveryFeeMode.Changed,
                tag = "btnDeliveryChangeFee",
                modifier = Modifier.weight(1f).height(46.dp),
                onClick = {
                    val same = draft.feeMode == DeliveryFeeMode.Changed
                    onDraft(draft.copy(
                        feeMode = DeliveryFeeMode.Changed,
                        reason = if (same) draft.reason else "",
                    ))
                },
            )
            // Choosing Free always clears the manual fee text, and clears the reason unless the
            // mode was already Free.
            ChoiceChip(
                label = stringResource(R.string.dlv_free_delivery),
                icon = Icons.Outlined.CardGiftcard,
                iconTint = null,
                on = draft.feeMode == DeliveryFeeMode.Free,
                tag = "btnDeliveryFree",
                modifier = Modifier.weight(1f).height(46.dp),
                onClick = {
                    val same = draft.feeMode == DeliveryFeeMode.Free
                    onDraft(draft.copy(
                        feeMode = DeliveryFeeMode.Free,
                        manualFeeText = "",
                        reason = if (same) draft.reason else "",
                    ))
                },
            )
        }

        // Manual fee and reason controls appear only outside Auto mode.
        if (draft.feeMode != DeliveryFeeMode.Auto) {
            HorizontalDivider(color = colors.outlineVariant)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only Changed mode asks for an amount. Free mode shows just the note and the
                // reason controls.
                if (draft.feeMode == DeliveryFeeMode.Changed) {
                    // Raw text is stored as typed, with no filtering here. The prefix shows the
                    // snapshot's currency symbol.
                    OutlinedTextField(
                        value = draft.manualFeeText,
                        onValueChange = { value -> onDraft(draft.copy(manualFeeText = value)) },
                        modifier = Modifier.width(180.dp).fnbTestTag("deliveryManualFee"),
                        label = { Text(stringResource(R.string.dlv_manual_fee)) },
                        prefix = { Text(snapshot.currencySymbol) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
                // Note text fills the remaining width beside the amount field, or the whole row in
                // Free mode.
                Text(
                    text = stringResource(R.string.dlv_manual_note),
                    modifier = Modifier.weight(1f),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Reason chips plus free text.
            val presets = listOf(
                stringResource(R.string.dlv_reason_regular),
                stringResource(R.string.dlv_reason_rider),
                stringResource(R.string.dlv_reason_mistake),
            )
            // Label of the extra chip that switches to a typed reason.
            val otherLabel = stringResource(R.string.dlv_reason_other)
            // Starts as custom when the draft already holds a non-blank reason that matches no
            // preset. It has no key and lives inside the non-Auto block, so it resets when that
            // block leaves composition.
            var customReason by remember {
                mutableStateOf(draft.reason.isNotBlank() && draft.reason !in presets)
            }
            // Chips wrap onto new lines when the row runs out of width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (presets + otherLabel).forEach { preset ->
                    val isOther = preset == otherLabel
                    // The "other" chip is highlighted by the local flag. A preset is highlighted
                    // only by an exact match with draft.reason.
                    val selected = if (isOther) customReason else draft.reason == preset
                    // Selection is shown by a primary-colour border and a light primary fill.
                    // Unselected chips have no border override and a transparent fill.
                    AssistChip(
                        onClick = {
                            if (isOther) {
                                // Opens the free-text field and empties the reason, so the cashier
                                // starts typing from blank.
                                customReason = true
                                onDraft(draft.copy(reason = ""))
                            } else {
                                // Picking a preset hides the free-text field and stores the preset
                                // text as the reason.
                                customReason = false
                                onDraft(draft.copy(reason = preset))
                            }
                        },
                        label = { Text(preset) },
                        modifier = Modifier.fnbTestTag("deliveryReasonChip"),
                        border = if (selected) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent,
                        ),
                    )
                }
            }
            // The free-text reason field appears only after the "other" chip is chosen or the
            // draft starts with a custom reason.
            if (customReason) {
                // Edits are stored without trimming or a length limit.
                OutlinedTextField(
                    value = draft.reason,
                    onValueChange = { value -> onDraft(draft.copy(reason = value)) },
                    modifier = Modifier.fillMaxWidth().fnbTestTag("deliveryReasonText"),
                    label = { Text(stringResource(R.string.dlv_reason_label)) },
                    singleLine = true,
                )
            }
            // Free or changed fees need PIN approval.
            Banner(
                icon = Icons.Outlined.Lock,
                text = stringResource(R.string.dlv_needs_pin),
                background = WarningBg,
                foreground = WarningFg,
                testTag = "deliveryNeedsPin",
            )
        }
    }
}

// Fee card: switches the fee mode, edits a custom fee amount and picks the reason.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeeCard(
    draft: DeliveryOrderDraft,
    reasonChoices: List<String>,
    onChange: (DeliveryOrderDraft) -> Unit,
) {
    // Unlike the first fee card, it shows no breakdown, and each mode button toggles back to Auto
    // when tapped again.
    Card {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Fixed heading text above the mode buttons.
            Text("PHÍ SHIP MẶC ĐỊNH")
            // Two mode buttons side by side, 8 dp apart.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The tone marks the active mode. A tap on the active mode returns to Auto, and
                // any other tap switches to Changed.
                AppButton(
                    label = "Ghi đè",
                    onClick = { onChange(draft.copy(feeMode = if (draft.feeMode == DeliveryFeeMode.Changed) DeliveryFeeMode.Auto else DeliveryFeeMode.Changed)) },
                    tone = if (draft.feeMode == DeliveryFeeMode.Changed) ButtonTone.Primary else ButtonTone.Ghost,
                )
                // Same toggle rule for Free. Switching modes here keeps the manual fee text and
                // the reason.
                AppButton(
                    label = "Miễn phí",
                    onClick = { onChange(draft.copy(feeMode = if (draft.feeMode == DeliveryFeeMode.Free) DeliveryFeeMode.Auto else DeliveryFeeMode.Free)) },
                    tone = if (draft.feeMode == DeliveryFeeMode.Free) ButtonTone.Primary else ButtonTone.Ghost,
                )
            }
            // Only Changed mode shows an input. Free and Auto show nothing below the buttons.
            when (draft.feeMode) {
                DeliveryFeeMode.Changed -> {
                    // Keeps only digits, '.' and ',' and then cuts to 8 characters. Example:
                    // "25.000xyz" becomes "25.000".
                    AppTextField(
                        value = draft.manualFeeText,
                        onValueChange = { onChange(draft.copy(manualFeeText = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(8))) },
                        label = "Phí tùy chỉnh",
                        placeholder = "25000",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // Unkeyed and created inside the Changed branch, so it starts false each time
                    // Changed mode is entered, even if the draft already holds a custom reason.
                    var showReasonInput by remember { mutableStateOf(false) }
                    // Fixed label for the chip that opens free-text entry.
                    val otherLabel = "Khác..."
                    // Reason chips wrap when the row is full.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The chip test ids follow list order. The extra chip below takes the next
                        // index, reasonChoices.size, so every id is distinct.
                        reasonChoices.forEachIndexed { index, reason ->
                            val selected = !showReasonInput && draft.reason == reason
                            // A preset is highlighted only while free text is closed and the
                            // reason equals it exactly. It is passed positionally: no icon and no
                            // tint.
                            ChoiceChip(
                                reason,
                                null,
                                null,
                                selected,
                                DeliveryIds.reason(index),
                                Modifier.height(40.dp),
                                remember(onChange, draft, reason) {
                                    {
                                        // Closing free text before the change means a preset tap
                                        // always ends in preset mode.
                                        showReasonInput = false
                                        onChange(draft.copy(reason = reason))
                                    }
                                },
                            )
                        }
                        // The "other" chip clears the reason and opens the free-text input.
                        ChoiceChip(
                            otherLabel,
                            null,
                            null,
                            showReasonInput,
                            DeliveryIds.reason(reasonChoices.size),
                            Modifier.height(40.dp),
                            remember(onChange, draft) {
                                {
                                    // Opens the free-text field and clears the reason, so an old
                                    // preset is not carried into the typed text.
                                    showReasonInput = true
                                    onChange(draft.copy(reason = ""))
                                }
                            },
                        )
                    }
                    // The free-text field appears only after the extra chip is tapped. Typed input
                    // is capped at 80 characters.
                    if (showReasonInput) {
                        AppTextField(
                            value = draft.reason,
                            onValueChange = { onChange(draft.copy(reason = it.take(80))) },
                            label = "Lý do không tính phí",
                        )
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * การ์ดแจ้งว่าที่อยู่อยู่นอกพื้นที่จัดส่ง — แสดงเหตุผล (ระยะทางเกินหรือนอกโซน)
 * และให้เลือกเปลี่ยนเป็นรับเอง หรือใช้ที่อยู่อื่น
 */
@Composable
private fun OutsideArea(
    draft: DeliveryOrderDraft,
    quote: DeliveryQuote,
    snapshot: DeliveryPricingSnapshot,
    onSwitchToPickup: () -> Unit,
    onDifferentAddress: () -> Unit,
) {
    // Error colours mark the whole card as a blocking state.
    val c = MaterialTheme.colorScheme
    // The icon sits on the left, and the text and buttons fill the rest of the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.errorContainer)
            .padding(16.dp)
            .fnbTestTag("deliveryOutsideArea"),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Decorative icon with no content description, tinted with the error colour.
        Icon(Icons.Outlined.Place, null, modifier = Modifier.size(40.dp), tint = c.error)
        // Title, reason and action buttons stacked in the remaining width.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Fixed title shown above the specific reason.
            Text(
                stringResource(R.string.dlv_outside_title),
                color = c.onErrorContainer,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // A blank address line is shown as "-" so the message never has an empty slot.
            val addr = DeliveryOrderRules.addressLine(draft).ifBlank { "-" }
            // The kilometre message needs both distance pricing and a known distance, and then
            // also shows the configured maxKm. Every other case uses the zone message.
            val reason = if (snapshot.pricing.mode == DeliveryPricingMode.Distance && quote.distanceKm != null) {
                stringResource(
                    R.string.dlv_outside_km,
                    addr,
                    NumberText.km(quote.distanceKm!!),
                    snapshot.pricing.maxKm,
                )
            } else {
                stringResource(R.string.dlv_outside_zone, addr)
            }
            // The reason text is shown in the same error-container text colour as the title.
            Text(reason, color = c.onErrorContainer, fontSize = 13.sp)
            // Switch-to-pickup and different-address actions sit side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // White filled button, so it stands out from the error background. It hands
                // control straight to onSwitchToPickup.
                Button(
                    onClick = onSwitchToPickup,
                    modifier = Modifier.height(44.dp).fnbTestTag("btnDeliverySwitchPickup"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = c.onErrorContainer),
                ) { Text("รับเอง ➜", fontWeight = FontWeight.Bold) }
                // Outlined secondary action. The draft is left unchanged here, and
                // onDifferentAddress decides what happens next.
                OutlinedButton(
                    onClick = onDifferentAddress,
                    modifier = Modifier.height(44.dp).fnbTestTag("btnDeliveryDifferentAddress"),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, c.onErrorContainer.copy(alpha = 0.35f)),
                ) { Text(stringResource(R.string.dlv_different_address), color = c.onErrorContainer, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * Read-only summary of a booking, with an edit action. The fee and details come from the booking,
 * not from a live quote.
 */
@Composable
fun DeliveryTicketCard(
    booking: DeliveryBooking,
    currencySymbol: String,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The tinted primary container sets the card apart from the panel.
    val cs = MaterialTheme.colorScheme
    // The header test tag covers the whole card.
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cs.primaryContainer.copy(alpha = 0.35f))
            .padding(horizontal = 12.dp, vertical = 8.dp).fnbTestTag("deliveryTicketHeader"),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Header row: channel icon, order label and edit button.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Phone channel gets a phone icon, and every other channel gets a chat icon. Both
            // are tinted by channelColor.
            Icon(
                if (booking.channel == CounterDeliveryChannel.Phone) Icons.Outlined.Phone else Icons.Outlined.Chat,
                null, Modifier.size(18.dp), tint = channelColor(booking.channel),
            )
            // The label takes the remaining width and is cut with an ellipsis on one line.
            Text(
                orderLabel(booking.channel), Modifier.weight(1f),
                fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A minimum height of 36 dp keeps a usable touch target.
            TextButton(onClick = onEdit, modifier = Modifier.heightIn(min = 36.dp).fnbTestTag("btnDeliveryEdit")) {
                Text(stringResource(R.string.dlv_edit_short), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        }
        // Zero means free, checked with signum as in the fee card.
        val feeText = if (booking.fee.signum() == 0) stringResource(R.string.dlv_free)
                      else deliveryMoney(currencySymbol, booking.fee)
        // The fee line is kept to a single line.
        Text(stringResource(R.string.dlv_ticket_fee, feeText), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // Blank parts are dropped before joining. Example: a name, a blank phone and an address
        // give "name - address" with no empty slot.
        val detail = listOf(booking.customerName, booking.phone, booking.address)
            .filter { it.isNotBlank() }.joinToString(" - ")
        // The detail text is cut with an ellipsis after two lines.
        Text(detail, fontSize = 12.sp, color = cs.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The manual-reason line appears only when the booking carries one.
        booking.manualReason?.let {
            Text(stringResource(R.string.dlv_ticket_manual, it), fontSize = 12.sp, color = cs.onSurfaceVariant)
        }
    }
}

/** Entry button for delivery orders, drawn as a choice chip. */
@Composable
fun DeliveryEntryButton(label: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Passes no tint, so the pin icon follows the active state like the label does.
    ChoiceChip(label, Icons.Outlined.Place, null, active, "btnDelivery", modifier, onClick)
}

/** Human label for a channel. */
@Composable
fun channelLabel(c: CounterDeliveryChannel): String = stringResource(
    when (c) {
        // The when covers each of the three channels, so adding a channel fails to compile until
        // it gets a label here.
        CounterDeliveryChannel.Phone -> R.string.dlv_channel_phone
        CounterDeliveryChannel.WhatsApp -> R.string.dlv_channel_whatsapp
        CounterDeliveryChannel.Line -> R.string.dlv_channel_line
    }
)

/**
 * Title for an order taken through a channel, used as the ticket card header. It is exhaustive
 * over channels in the same way as channelLabel.
 */
@Composable
fun orderLabel(c: CounterDeliveryChannel): String = stringResource(when (c) {
    CounterDeliveryChannel.Phone -> R.string.dlv_order_phone
    CounterDeliveryChannel.WhatsApp -> R.string.dlv_order_whatsapp
    CounterDeliveryChannel.Line -> R.string.dlv_order_line
})

/**
 * Exposes the fee label resource to callers outside this file.
 */
@Composable
fun deliveryFeeLabel(): String = stringResource(R.string.dlv_fee_label)
/**
 * Exposes the approval title resource to callers outside this file.
 */
@Composable
fun deliveryApprovalTitle(): String = stringResource(R.string.dlv_approval_title)

/**
 * Fixed tint per channel, used for the ticket card's channel icon.
 */
private fun channelColor(c: CounterDeliveryChannel): Color = when (c) {
    CounterDeliveryChannel.Phone -> Color(0xFFF28C28)
    CounterDeliveryChannel.WhatsApp -> Color(0xFF1E9E54)
    CounterDeliveryChannel.Line -> Color(0xFF12805C)
}

/**
 * Message for a booking problem. The when must cover each problem value.
 */
@Composable
private fun problemText(problem: DeliveryBookingProblem): String = stringResource(when (problem) {
    DeliveryBookingProblem.ChannelOff -> R.string.dlv_problem_channel
    DeliveryBookingProblem.NoPhone -> R.string.dlv_problem_phone
    // None and NoAddress share the address message.
    DeliveryBookingProblem.NoAddress, DeliveryBookingProblem.None -> R.string.dlv_problem_address
    DeliveryBookingProblem.OutsideArea -> R.string.dlv_problem_outside
    DeliveryBookingProblem.ManualFeeInvalid -> R.string.dlv_problem_fee
    DeliveryBookingProblem.NoReason -> R.string.dlv_problem_reason
    DeliveryBookingProblem.NoFeeProduct -> R.string.dlv_problem_product
})

/**
 * Selectable chip announced as a radio button with its selected state. The tag becomes the test
 * tag.
 */
@Composable
private fun ChoiceChip(
    label: String,
    icon: ImageVector?,
    iconTint: Color?,
    on: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Colours follow the on flag throughout the chip.
    val sc = MaterialTheme.colorScheme
    // The selected state is shown by a thicker primary border and a primary-container fill.
    // Unselected chips use a 1 dp outline and the surface colour.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .border(if (on) 2.dp else 1.dp, if (on) sc.primary else sc.outline, RoundedCornerShape(14.dp))
            .background(if (on) sc.primaryContainer else sc.surface)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { selected = on }
            .padding(horizontal = 12.dp)
            .fnbTestTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An explicit iconTint wins. Without one, the icon follows the same on/off colour as the
        // label.
        if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = iconTint ?: if (on) sc.onPrimaryContainer else sc.onSurfaceVariant)
        // A single line with an ellipsis, so long labels do not grow the chip.
        Text(label, color = if (on) sc.onPrimaryContainer else sc.onSurface, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A selectable address row with a coloured dot, announced as a radio button.
 */
@Composable
private fun AddressOption(
    title: String,
    subtitle: String,
    dot: Color,
    on: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // Colours follow the on flag for the border and background.
    val cs = MaterialTheme.colorScheme
    // Rows are at least 52 dp high. Selected rows get a 2 dp primary border and a light primary
    // fill.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(
                if (on) 2.dp else 1.dp,
                if (on) cs.primary else cs.outlineVariant,
                RoundedCornerShape(14.dp),
            )
            .background(if (on) cs.primaryContainer.copy(alpha = 0.35f) else cs.surface)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { selected = on }
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fnbTestTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 14 dp round marker filled with the dot colour.
        Box(
            Modifier
                .size(14.dp)
                .clip(CircleShape)
                .background(dot),
        )
        // Title and subtitle share the width left after the dot.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is left out, so the title row stays compact.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    fontSize = 12.sp,
                    color = cs.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * One label/value line of the fee breakdown.
 */
@Composable
private fun BreakdownRow(
    label: String,
    value: String,
    bold: Boolean = false,
    color: Color = Color.Unspecified,
) {
    // Both texts top-align in a full-width row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes all spare width, pushing the value to the right edge. Color.Unspecified
        // lets the text fall back to the theme's content colour.
        Text(
            text = label,
            fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            color = color,
            modifier = Modifier.weight(1f),
        )
        // Keeps a gap between a long label and its value.
        Spacer(Modifier.width(8.dp))
        // The value is always heavier than the label: ExtraBold on bold rows, SemiBold otherwise.
        Text(
            text = value,
            fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.SemiBold,
            color = color,
        )
    }
}

/** A screen header: the [title] and a close button, over the [content]. */
@Composable
private fun PosScreenHeader(
    title: String,
    onClose: () -> Unit,
    closeContentDescription: String,
    closeTag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header row and the content share one column, so the content starts right under the
    // title.
    Column(Modifier.fillMaxWidth()) {
        // The title takes the spare width, pushing the close button to the end.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // The close button carries the caller's test tag and content description.
            IconButton(onClick = onClose, modifier = Modifier.fnbTestTag(closeTag)) {
                Icon(Icons.Filled.Close, closeContentDescription)
            }
        }
        // Runs in the column's scope, so callers can use column modifiers such as weight.
        content()
    }
}

/** A zone's colour as the back office stores it ("#RRGGBB"); null when it does not parse. */
private fun parseColor(text: String): Color? =
    runCatching { Color(android.graphics.Color.parseColor(text.trim())) }.getOrNull()

/** An amount with its sign in front: "+3.00" or "-2.00". */
private fun signed(amount: BigDecimal, money: (BigDecimal) -> String): String =
    (if (amount.signum() < 0) "-" else "+") + money(amount.abs())

/** A surcharge's label: weekend, or a peak by its name when it has one. */
@Composable
private fun surchargeLabel(line: DeliverySurchargeLine): String = when {
    // Weekend comes first, so a weekend line uses the weekend text even if it also has a name.
    line.kind == DeliverySurchargeKind.Weekend -> stringResource(R.string.dlv_weekend)
    // Other surcharges show their name when it is not blank, and the generic busy-time text
    // otherwise.
    line.name.isNotBlank() -> stringResource(R.string.dlv_named_peak, line.name)
    else -> stringResource(R.string.dlv_busy_time)
}

/** A tinted one-line notice with an icon in front. */
@Composable
private fun Banner(icon: ImageVector, text: String, background: Color, foreground: Color, testTag: String) {
    // Full width with rounded corners. Both colours come from the caller.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(background)
            .padding(horizontal = 12.dp, vertical = 8.dp).fnbTestTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the text colour, so the whole notice reads in one tint.
        Icon(icon, null, Modifier.size(18.dp), tint = foreground)
        Text(text, color = foreground, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

