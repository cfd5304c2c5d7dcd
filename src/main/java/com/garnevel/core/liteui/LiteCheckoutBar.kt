package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.designsystem.theme.cardWhite
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/**
 * The cart-summary / checkout bar. By default the whole bar charges.
 *  - With [onSaveTicket], a white **Save-ticket** pill (tag-icon button) is shown leftmost.
 *  - With [onOpenTicket], the bar is split into two clickable halves with a gap between them
 *    (no divider — just space):
 *      left  — "N items" = **Open ticket** ([onOpenTicket]),
 *      right — "<total>  Checkout ›" = **Charge** ([onClick]).
 * All clicks on the bar are gated by [enabled].
 */
@Composable
fun LiteCheckoutBar(
    itemCount: Int,
    total: BigDecimal,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    currencySymbol: String = LocalCurrencySymbol.current,
    /** Primary (charge) action label shown before the chevron. Defaults to Checkout. */
    actionLabel: String = "Checkout",
    /** Left-segment copy, e.g. "1 item" / "2 items". */
    itemCountLabel: String = "${itemCount} ${if (itemCount == 1) "item" else "items"}",
    onSaveTicket: (() -> Unit)? = null,
    onOpenTicket: (() -> Unit)? = null,
) {
    // Outer padding frames both the optional save button and the pill.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // White circular save-ticket button with a light2 ring.
        if (onSaveTicket != null) {
            // A 2dp ring from the palette's light2 colour sets the white button apart.
            Surface(
                shape = CircleShape,
                color = cardWhite,
                border = BorderStroke(2.dp, LocalLitePalette.current.light2),
            ) {
                // The save-ticket click takes no enabled flag, so it stays active while the pill
                // is muted.
                IconButton(
                    onClick = onSaveTicket,
                    modifier = Modifier.size(56.dp).automationId("btnSaveTicket"),
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Filled.LocalOffer,
                        contentDescription = null,
                        tint = LocalLitePalette.current.primary,
                    )
                }
            }
            // The gap exists only when the save button does, so the pill otherwise starts at the
            // row's padding.
            Spacer(Modifier.width(8.dp))
        }

        // Pill itself: split halves or single charge.
        val bg = if (enabled) LocalLitePalette.current.primary else LocalLitePalette.current.muted
        // The caller's modifier goes on the pill, not the outer row, and weight(1f) makes the pill
        // take whatever width the save-ticket button leaves.
        Surface(modifier.weight(1f), shape = RoundedCornerShape(30.dp), color = bg) {
            // With no open-ticket action the whole pill is one click target; otherwise each half
            // carries its own click, so the row adds none and a tap reaches only one handler.
            Row(
                Modifier
                    .fillMaxWidth()
                    // If both halves exist, let THEM be the click targets rather than generic row.
                    .then(if (onOpenTicket == null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left: item count → Open Ticket
                Text(
                    text = if (itemCount == 0 && !enabled) stringResource(R.string.lui_no_items) else itemCountLabel,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (onOpenTicket != null) Modifier.automationId("btnOpenTicket").clickable(enabled = enabled, onClick = onOpenTicket) else Modifier)
                        .padding(start = 20.dp, top = 16.dp, bottom = 16.dp)
                        .automationId("cartItemBadge"),
                    color = cardWhite, style = MaterialTheme.typography.titleMedium,
                )

                // Right: Charge ...
                Row(
                    Modifier
                        .then(if (onOpenTicket != null) Modifier.automationId("btnChargeAction").clickable(enabled = enabled, onClick = onClick) else Modifier)
                        .padding(start = 8.dp, end = 20.dp, top = 16.dp, bottom = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Money is formatted with currencySymbol, which defaults to the
                    // composition-local currency symbol.
                    MoneyText(total, Modifier.automationId("cartTotal"), currencySymbol, cardWhite, MaterialTheme.typography.titleLarge)
                    // The chevron is always appended to actionLabel, so callers pass the label
                    // without it.
                    Text(text = "$actionLabel ›", color = cardWhite, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
