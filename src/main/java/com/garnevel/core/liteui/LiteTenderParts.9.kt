package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/**
 * Shows the paid, change and payer tiles in one row. A null change hides the change tile instead
 * of showing an amount.
 */
@Composable
internal fun LiteDoneTiles(
    paid: java.math.BigDecimal,
    change: java.math.BigDecimal?,
    by: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile gets weight 1f, so the width splits evenly: thirds with change, halves
        // without. Weight exists only in RowScope, so it is built here and passed in.
        DoneTile(stringResource(R.string.lui_paid), Modifier.weight(1f)) {
            // Anything that finds these values by id relies on the automationId strings, so keep
            // them stable.
            MoneyText(amount = paid, modifier = Modifier.automationId("donePaid"), color = LocalLitePalette.current.primaryDark, style = LiteType.mono)
        }
        // The change tile only appears when change is due
        if (change != null) {
            DoneTile(stringResource(R.string.lui_change), Modifier.weight(1f)) {
                MoneyText(amount = change, modifier = Modifier.automationId("changeDue"), color = LocalLitePalette.current.green, style = LiteType.mono)
            }
        }
        DoneTile(stringResource(R.string.lui_by), Modifier.weight(1f)) {
            // One line stops a long payer name from making this tile taller than the money tiles.
            Text(
                text = by,
                modifier = Modifier.automationId("donePaidBy"),
                color = LocalLitePalette.current.primaryDark,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun DoneTile(label: String, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = Color.White,
        border = BorderStroke(1.dp, LocalLitePalette.current.edge),
    ) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Labels are uppercased here, so the string resources can stay in normal case.
            Text(label.uppercase(), color = LocalLitePalette.current.muted, style = MaterialTheme.typography.labelSmall)
            content()
        }
    }
}
