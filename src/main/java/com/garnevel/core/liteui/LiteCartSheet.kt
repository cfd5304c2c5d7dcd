package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/** The cart sheet: a white panel with a rounded top holding the cart lines in a column. */
@Composable
fun LiteCartSheet(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = Color.White,
        border = BorderStroke(1.dp, LocalLitePalette.current.edge),
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), content = content)
    }
}

/**
 * One cart line: name with its note, the quantity on a button that opens the count
 * ([onCountClick]) and the line total. The three modifiers carry the caller's automation ids.
 */
@Composable
fun LiteCartLineRow(
    name: String,
    quantity: BigDecimal,
    total: BigDecimal,
    onCountClick: () -> Unit,
    modifier: Modifier = Modifier,
    varianceNote: String = "",
    modifyButtonModifier: Modifier = Modifier,
    quantityModifier: Modifier = Modifier,
) {
    val p = LocalLitePalette.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = p.ink, style = LiteType.rowTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank note takes no line.
            if (varianceNote.isNotBlank()) {
                Text(varianceNote, color = p.muted, style = LiteType.rowSub)
            }
        }
        OutlinedButton(
            onClick = onCountClick,
            modifier = modifyButtonModifier,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, p.edge),
        ) {
            // 2.000 reads "2"; toPlainString keeps 10 from printing as 1E+1.
            Text(
                quantity.stripTrailingZeros().toPlainString(),
                modifier = quantityModifier,
                color = p.primaryDark,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        MoneyText(total, color = p.primaryDark, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A scrolling row of single-choice chips, one per item; [label] names each, [automationIdOf]
 * tags each, and a tap reports the item through [onSelect].
 */
@Composable
fun <T> LiteCategoryChips(
    items: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    automationIdOf: (T) -> String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { item ->
            LiteChip(
                selected = item == selected,
                onClick = { onSelect(item) },
                modifier = Modifier.automationId(automationIdOf(item)),
            ) { Text(label(item), style = LiteType.chip) }
        }
    }
}

/** The counter's header row: the host's title content and actions, spread across the width. */
@Composable
fun LiteCounterHeader(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
