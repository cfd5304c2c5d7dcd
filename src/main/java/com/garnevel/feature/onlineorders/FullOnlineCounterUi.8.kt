package com.garnevel.feature.onlineorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.automationId
import java.util.UUID

/**
 * One row per order line with a "Make" / "Cant" chip pair; [out] holds the line ids
 * marked as unavailable.
 */
@Composable
private fun RetailHaveOutLines(
    order: OrderRequest,
    out: Set<UUID>,
    enabled: Boolean,
    onOut: (Set<UUID>) -> Unit,
) {
    // Test tags use the list position, not the line id, so the tags follow the order of
    // order.items.
    order.items.forEachIndexed { nIdx, line ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${line.name} x ${line.quantity.stripTrailingZeros().toPlainString()}",
                modifier = Modifier.weight(1f),
            )
            val pickedLine = line.lineId
            // Both chips are disabled when the line has no id, because [out] is keyed by line id
            // and such a line could not be recorded as unavailable. It still shows "Make"
            // selected, since a missing id is never in [out].
            val checkboxesEnabled = enabled && pickedLine != null
            FilterChip(
                selected = !out.contains(line.lineId),
                onClick = {
                    line.lineId?.let { lid ->
                        onOut(out - lid)
                    }
                },
                label = { Text("Make") },
                enabled = checkboxesEnabled,
                colors =
                    FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                modifier =
                    Modifier
                        .heightIn(min = 48.dp)
                        .testTag("khai-${nIdx}-Make"),
            )
            // Both chips read the same membership in [out], so exactly one of the pair is
            // selected. Clicking either one always emits a new set rather than changing [out] in
            // place.
            FilterChip(
                selected = line.lineId in out,
                onClick = {
                    line.lineId?.let { lid ->
                        onOut(out + lid)
                    }
                },
                label = { Text("Cant") },
                enabled = checkboxesEnabled,
                colors =
                    FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.errorContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                modifier =
                    Modifier
                        .heightIn(min = 48.dp)
                        .testTag("khai-${nIdx}-Cant"),
            )
        }
    }
}

/** String resource for the action that moves an order to [next]. */
fun fullOnlineNextLabel(mode: FullOnlineMode, next: OrderRequestStatus): Int = when {
    // The button label describes what happens NEXT when it's clicked,
    // not the resulting state.
    next == OrderRequestStatus.Preparing -> R.string.onl_full_start_packing
    // This branch has to stay above the plain ReadyForPickup case below, otherwise Retail orders
    // would get the generic label.
    next == OrderRequestStatus.ReadyForPickup && mode == FullOnlineMode.Retail -> R.string.onl_full_packed
    next == OrderRequestStatus.ReadyForPickup -> R.string.onl_mark_ready
    next == OrderRequestStatus.OutForDelivery -> R.string.onl_full_hand_to_rider
    else -> when (mode) {
        // Every other next status falls through here, so it needs a branch above if it should get
        // its own label.
        FullOnlineMode.Retail -> R.string.onl_full_customer_collected
        else -> R.string.onl_complete
    }
}

/**
 * Settings card for the slip-only online printer: auto-print toggle, column width,
 * test print and, when [chitWhenReady] is given, the chit printer role.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SlipOnlyOnlinePrintSettingsCard(
    enabled: Boolean,
    onEnabled: (Boolean) -> Unit,
    columns: Int,
    onTestPrint: () -> Unit,
    notice: String = "",
    chitWhenReady: Boolean? = null,
    onChitWhenReady: (Boolean) -> Unit = {},
) {
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .automationId("onlinePrintSettings"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Online orders printer",
                style = RT.TextStyle.ReceiptValue,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Auto-print uses the thermal column width below. Counter receipt size and layout are in Settings → POS counter receipt.",
                style = RT.TextStyle.BodyLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip in this card keeps a minimum height of 48dp so that it stays a
                // comfortable touch target.
                FilterChip(
                    selected = enabled,
                    onClick = { onEnabled(!enabled) },
                    label = { Text("Auto-print when ready to collect") },
                    colors =
                        FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.primary,
                            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    modifier =
                        Modifier
                            .automationId(FullOnlinePrintSettingsIds.AUTO_PRINT_CHIP)
                            .heightIn(min = 48.dp),
                )
                // The column width is shown read-only here and has no click handler; the value
                // comes in through [columns].
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    Text(
                        text = "${columns} cols",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        style = RT.TextStyle.MetaLabel,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // It is always drawn as selected, so it looks like an action button rather than a
                // toggle. Each click just calls onTestPrint.
                FilterChip(
                    selected = true,
                    onClick = onTestPrint,
                    label = { Text("Test print") },
                    leadingIcon = {
                        Icon(Icons.Default.Print, contentDescription = null, Modifier.size(16.dp))
                    },
                    modifier =
                        Modifier
                            .automationId(FullOnlinePrintSettingsIds.TEST_PRINT_CHIP)
                            .heightIn(min = 48.dp),
                )
            }
            // With the default null the chit printer row is hidden entirely, and onChitWhenReady
            // is never called.
            if (chitWhenReady != null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Chit slip printer (when an order is ready):",
                        style = RT.TextStyle.BodyLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The callback only fires when the choice actually changes. Clicking the chip
                    // that is already selected does nothing, so the two chips act like radio
                    // buttons and never end up both off.
                    FilterChip(
                        selected = !chitWhenReady,
                        onClick = { if (chitWhenReady) onChitWhenReady(false) },
                        label = { Text("Online slip counter") },
                        colors =
                            FilterChipDefaults.filterChipColors(
                                selectedContainerColor = MaterialTheme.colorScheme.primary,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                        modifier =
                            Modifier
                                .automationId(FullOnlinePrintSettingsIds.CHIT_ONLINE_SLIP_CHIP)
                                .heightIn(min = 48.dp),
                    )
                    FilterChip(
                        selected = chitWhenReady,
                        onClick = { if (!chitWhenReady) onChitWhenReady(true) },
                        label = { Text("Kitchen chit") },
                        colors =
                            FilterChipDefaults.filterChipColors(
                                selectedContainerColor = MaterialTheme.colorScheme.primary,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                        modifier =
                            Modifier
                                .automationId(FullOnlinePrintSettingsIds.CHIT_KITCHEN_CHIP)
                                .heightIn(min = 48.dp),
                    )
                }
            }
            // With the default empty notice, or one that is only whitespace, no text is added.
            if (notice.isNotBlank()) {
                Text(
                    notice,
                    style = RT.TextStyle.BodyLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
