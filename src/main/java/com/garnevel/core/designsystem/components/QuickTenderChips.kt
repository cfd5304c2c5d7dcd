/*
 * Renders a full-width row of tappable chips, one per label and amount pair, that passes the
 * chip's amount to the caller's onPick when tapped and tags each chip for UI tests through
 * idForLabel.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.theme.forestGreen
import com.garnevel.core.designsystem.theme.mintContainer
import java.math.BigDecimal

/**
 * Chips appear in list order, and an empty list gives an empty row. Duplicate labels get the same
 * default test tag: two "$20" chips both become "tender-$20".
 */
@Composable
fun QuickTenderChips(
    options: List<Pair<String, BigDecimal>>,
    onPick: (BigDecimal) -> Unit,
    modifier: Modifier = Modifier,
    idForLabel: (String) -> String = { "tender-$it" }
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = modifier.fillMaxWidth()
    ) {
        options.forEach { (label, amount) ->
            val automationId = idForLabel(label)
            Chip(label, automationId, onClick = { onPick(amount) })
        }
    }
}

/**
 * Declared on RowScope so that weight(1f) is available. With equal weights, the chips split the
 * row evenly: four chips each get a quarter of the width, less the 8dp gaps.
 */
@Composable
private fun RowScope.Chip(label: String, automationId: String, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = mintContainer,
        modifier = Modifier
            .weight(1f)
            .height(40.dp)
            .clickable(onClick = onClick)
            .testTag(automationId)
    ) {
        // Centers the label inside the fixed 40dp-high pill.
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = forestGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
