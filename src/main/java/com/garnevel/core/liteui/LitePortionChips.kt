/*
 * Renders each portion preset as a selectable chip in a wrapping row, highlights the chip whose
 * label equals selectedLabel, and passes the tapped preset to onSelect.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.PortionPreset
import java.math.BigDecimal

@Composable
fun LitePortionChips(
    presets: List<PortionPreset>,
    selectedLabel: String?,
    onSelect: (PortionPreset) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Chips wrap to a new line when the width runs out.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (p in presets) {
            // Selection is by label equality, so presets sharing a label would all appear
            // selected.
            val selected = p.label == selectedLabel
            LiteChip(
                selected = selected,
                onClick = { onSelect(p) },
                modifier = Modifier.testTag("portion-${p.label}"),
                content = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // compareTo below ignores scale, so a multiplier of 1.00 counts as one and
                        // gets no suffix.
                        Text(p.label)
                        // Only non-unit multipliers get a suffix
                        if (p.multiplier.compareTo(BigDecimal.ONE) != 0) {
                            // stripTrailingZeros with toPlainString prints 1.50 as x1.5 and 2.0 as
                            // x2, never in exponent form.
                            Text(
                                " x${p.multiplier.stripTrailingZeros().toPlainString()}",
                                style = MaterialTheme.typography.labelSmall,
                                color = LocalLitePalette.current.muted,
                            )
                        }
                    }
                },
            )
        }
    }
}
