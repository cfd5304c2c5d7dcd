package com.garnevel.core.fnbui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.DeliveryFeeMode
import com.garnevel.core.model.DeliveryOrderDraft
import com.garnevel.core.model.DeliveryPricingMode
import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.model.DeliveryQuote
import java.math.BigDecimal

private val Success = Color(0xFF1E7A4C)
private val WarningBg = Color(0xFFFFF4E3)
private val WarningFg = Color(0xFF5A2E0B)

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
    val colors = MaterialTheme.colorScheme
    val config = snapshot.pricing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(1.dp, colors.outlineVariant, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val zoneName = quote.zoneName
            if (zoneName != null) {
                // Falls back to the fixed teal when no zone in the snapshot matches the quote's
                // zone id or the zone has no color.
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
            // The estimated case must be checked first, because both branches need a non-null
            // distance and the plain one would match it too.
            val distanceLine = when {
                quote.distanceKm != null && quote.distanceEstimated ->
                    stringResource(R.string.dlv_km_line_estimated, km(quote.distanceKm!!))
                quote.distanceKm != null ->
                    stringResource(R.string.dlv_km_line, km(quote.distanceKm!!))
                else -> stringResource(R.string.dlv_zone_line)
            }
            // The weight stretches the distance column so the fee total stays at the far end of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(distanceLine, color = colors.onSurfaceVariant, fontSize = 13.sp)
                quote.etaMinutes?.let {
                    Text(
                        stringResource(R.string.dlv_eta, it),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
            // signum() is used rather than equals(ZERO) so that a fee such as 0.00 also counts as
            // zero. BigDecimal equals compares scale as well as value.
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
            // In distance mode the base row covers config.baseKm. The extra row shows only when
            // the quote charges for kilometres past that base.
            if (config.mode == DeliveryPricingMode.Distance) {
                BreakdownRow(stringResource(R.string.dlv_base, config.baseKm), money(quote.baseFee))
                if (quote.extraKm > 0) {
                    BreakdownRow(
                        stringResource(R.string.dlv_extra, quote.extraKm, money(config.perKmFee)),
                        money(quote.extraFee),
                    )
                }
            } else {
                // In zone pricing a missing zone name is shown as an empty string in the label,
                // not as "null".
                BreakdownRow(stringResource(R.string.dlv_zone_fee, quote.zoneName ?: ""),
                    money(quote.baseFee))
            }
            // Each surcharge adds to the fee and is listed before the pre-promotion subtotal it is
            // counted in.
            quote.surcharges.forEach { line ->
                BreakdownRow(surchargeLabel(line), "+" + money(line.amount))
            }
            BreakdownRow(stringResource(R.string.dlv_before_promo), money(quote.feeBeforePromo), true)
            // An override replaces the promotion lines with one line for the difference. For
            // example, 5.00 before promotions and a fee of 3.00 shows -2.00. Free with the same
            // base shows -5.00.
            if (quote.manualOverride) {
                BreakdownRow(
                    label = stringResource(if (draft.feeMode == DeliveryFeeMode.Free) R.string.dlv_waived else R.string.dlv_changed),
                    value = signed(quote.fee - quote.feeBeforePromo, money),
                    accent = Success,
                )
            } else {
                quote.promotions.forEach { promo ->
                    BreakdownRow(promo.name, "-" + money(promo.discount), accent = Success)
                }
            }
            HorizontalDivider(color = colors.outlineVariant)
            BreakdownRow(
                label = stringResource(R.string.dlv_you_pay),
                value = if (quote.fee.signum() == 0) stringResource(R.string.dlv_free) else money(quote.fee),
                bold = true,
            )
        }

        // Shown only when the quote gives a remaining amount for free delivery. A null value hides
        // the hint.
        quote.amountToFree?.let {
            Text(
                text = stringResource(R.string.dlv_add_for_free, money(it)),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }

        // Below minimum: shown as a warning.
        if (quote.belowMinimum) {
            // A missing minimum is shown as zero so the warning can still be formatted.
            val minimum = quote.minimumOrder ?: BigDecimal.ZERO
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
            ChoiceChip(
                label = stringResource(R.string.dlv_change_fee),
                icon = Icons.Outlined.Edit,
                null,
                selected = draft.feeMode == DeliveryFeeMode.Changed,
                testTag = "btnDeliveryChangeFee",
                modifier = Modifier.weight(1f).height(46.dp),
                onClick = {
                    val same = draft.feeMode == DeliveryFeeMode.Changed
                    onDraft(draft.copy(
                        feeMode = DeliveryFeeMode.Changed,
                        reason = if (same) draft.reason else "",
                    ))
                },
            )
            ChoiceChip(
                label = stringResource(R.string.dlv_free_delivery),
                icon = Icons.Outlined.CardGiftcard,
                null,
                selected = draft.feeMode == DeliveryFeeMode.Free,
                testTag = "btnDeliveryFree",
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

        // In Auto mode none of the override controls, reason chips or PIN banner are shown.
        if (draft.feeMode != DeliveryFeeMode.Auto) {
            HorizontalDivider(color = colors.outlineVariant)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only Changed takes a typed amount. Free has no amount field because its fee is
                // zero.
                if (draft.feeMode == DeliveryFeeMode.Changed) {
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
            val otherLabel = stringResource(R.string.dlv_reason_other)
            // Remembered with no key, so this is worked out once, from the reason present when the
            // fields first show. A non-blank reason that matches no preset opens with the
            // free-text field. A blank reason never does. Later changes to the draft from outside
            // do not recompute it.
            var customReason by remember {
                mutableStateOf(draft.reason.isNotBlank() && draft.reason !in presets)
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (presets + otherLabel).forEach { preset ->
                    val isOther = preset == otherLabel
                    // The Other chip takes its selected state from the local flag rather than from
                    // the reason. Right after Other is tapped the reason is empty, and it can stay
                    // empty while the field is still meant to show.
                    val selected = if (isOther) customReason else draft.reason == preset
                    AssistChip(
                        onClick = {
                            if (isOther) {
                                customReason = true
                                // Tapping Other clears the reason, so the free-text field starts
                                // empty instead of holding the last preset.
                                onDraft(draft.copy(reason = ""))
                            } else {
                                customReason = false
                                // Dropping the flag hides the free-text field, and the preset
                                // string becomes the whole reason.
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
            if (customReason) {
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
