/*
 * Renders the starting-float step of opening a till and picks a layout from the available width.
 * At 720dp or wider it hands the work to LiteOpenTillPad. Narrower surfaces get the centred
 * CompactStartingFloat built around LitePinPad. Both layouts can show ShareShopRow, which sets a
 * saveable flag so that LiteShareShop replaces the whole float screen until its onDone clears the
 * flag. The caller owns the amount text, and this screen only forwards key, delete, clear, confirm
 * and cancel events, disabling its actions while busy is true.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.cashier.DEFAULT_QUICK_FLOATS
import com.garnevel.core.posui.cashier.OpenTillTags
import com.garnevel.core.posui.shareshop.ShareShopSource

/**
 * **Starting float** — count the opening float before selling. When the amount is empty the
 * compact layout shows `0` after the currency symbol.
 *
 * [onSetAmount] is an optional jump-to-amount primitive; when null the screen falls back to
 * [onClear] then replays [onKey] for each character.
 */
@Composable
fun LiteStartingFloat(
    cashierName: String,
    tillNo: String,
    amountText: String,
    busy: Boolean,
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    onSetAmount: ((String) -> Unit)? = null,
    quickAmounts: List<Int> = DEFAULT_QUICK_FLOATS,
    shareShopSource: ShareShopSource? = null,
    onTurnOnAppOrders: (() -> Unit)? = null,
) = LiteScaffold {
    // Share-my-shop overlay: when a source exists, the call-to-action below opens it, and the
    // share-shop screen renders in place of the float screen while it's up.
    var shareShopOpen by rememberSaveable { mutableStateOf(false) }
    // Both conditions are required. If the source turns null while the flag is still true, the
    // float screen is shown again and the flag stays set.
    if (shareShopOpen && shareShopSource != null) {
        // With no onTurnOnAppOrders supplied, that action just closes the overlay, the same as
        // onDone.
        LiteShareShop(
            source = shareShopSource,
            onDone = { shareShopOpen = false },
            onTurnOnAppOrders = onTurnOnAppOrders ?: { shareShopOpen = false },
        )
        // Returning early stops the float layout from being composed underneath the share-shop
        // screen.
        return@LiteScaffold
    }
    // This is null exactly when there is no source, and that null hides the call-to-action in both
    // layouts.
    val openShareShop: (() -> Unit)? = shareShopSource?.let { { shareShopOpen = true } }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // A width of exactly 720dp counts as wide.
        if (maxWidth >= 720.dp) {
            // Wide surface: the open-till pad fills the float screen.
            Column(Modifier.fillMaxSize()) {
                // weight(1f) lets the pad take whatever height is left after the optional
                // share-shop row below it.
                LiteOpenTillPad(
                    cashierName = cashierName,
                    detail = tillNo,
                    amountText = amountText,
                    busy = busy,
                    onKey = onKey,
                    onDelete = onDelete,
                    onSetAmount = onSetAmount ?: { text ->
                        onClear()
                        // This is the fallback for jumping to an amount. For example, "25" becomes
                        // onClear(), then onKey("2"), then onKey("5"), with each character sent as
                        // its own one-character string.
                        text.forEach { onKey(it.toString()) }
                    },
                    onConfirm = onConfirm,
                    onBack = onCancel,
                    tags = OpenTillTags.Float,
                    modifier = Modifier.weight(1f),
                    quickAmounts = quickAmounts,
                )
                // The share-shop call-to-action sits full-width below the pad.
                if (openShareShop != null) {
                    // The padding insets the card from the screen edges so it does not run edge to
                    // edge under the pad.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.Top,
                    ) { ShareShopRow(enabled = !busy, onClick = openShareShop) }
                }
            }
        } else {
            // Compact surface: fully centred content.
            CompactStartingFloat(
                cashierName, tillNo, amountText, busy, onKey, onDelete, onClear,
                onConfirm, onCancel, onShareShop = openShareShop,
            )
        }
    }
}

/**
 * This is the narrow layout. It gets no quick amounts and no jump-to-amount, so the amount changes
 * only through the pin pad's key, delete and clear callbacks.
 */
@Composable
private fun CompactStartingFloat(
    cashierName: String,
    tillNo: String,
    amountText: String,
    busy: Boolean,
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    onShareShop: (() -> Unit)? = null,
) {
    // The currency symbol comes from the composition local and is prefixed directly to the amount,
    // with no space.
    val symbol = LocalCurrencySymbol.current
    Column(
        modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header, pin pad and button column all cap their width at 560dp. This keeps them
        // aligned in a single centred column on compact surfaces wider than that.
        Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.cashier_open_till_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank cashier name is left out rather than drawn as an empty slot, and the
                // name is ellipsised to one line.
                if (cashierName.isNotBlank()) {
                    Text(cashierName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                }
                // A blank till number is left out in the same way.
                if (tillNo.isNotBlank()) Text(tillNo, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
        Text(stringResource(R.string.cashier_count_the_float), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Surface(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // An empty amount is shown as zero. With symbol "£", an empty amountText renders "£0"
            // and "12.5" renders "£12.5", always on one line.
            Text(
                text = symbol + amountText.ifEmpty { "0" },
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .automationId("openingFloatAmount"),
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                color = LocalLitePalette.current.primaryDark,
                maxLines = 1,
            )
        }
        // weight(1f) gives the pin pad the vertical space left between the amount display and the
        // buttons.
        LitePinPad(
            onKey = onKey,
            onDelete = onDelete,
            onClear = onClear,
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().weight(1f),
        )
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Confirm is disabled while busy, and its label switches to the in-progress text so a
            // repeat tap cannot start a second open.
            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().height(56.dp).automationId("btnConfirmFloat"),
                enabled = !busy,
            ) {
                Text(
                    if (busy) stringResource(R.string.cashier_opening_till) else stringResource(R.string.cashier_open_till_action),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Start over is also disabled while busy, so the flow cannot be cancelled mid-open.
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth().height(48.dp).automationId("btnFloatBack"),
                enabled = !busy,
            ) { Text(stringResource(R.string.cashier_start_over)) }
            // The share-shop card is the last item under the buttons and follows the same busy
            // rule.
            if (onShareShop != null) ShareShopRow(enabled = !busy, onClick = onShareShop)
        }
    }
}

/**
 * Share-my-shop call-to-action: a framed, rounded white card at least 64dp tall. The whole card is
 * the click target.
 */
@Composable
private fun ShareShopRow(enabled: Boolean, onClick: () -> Unit) {
    // The border colour, icon tint, text colour and muted subtitle all come from the shared lite
    // palette.
    val palette = LocalLitePalette.current
    val shape = RoundedCornerShape(18.dp)
    val border = BorderStroke(2.dp, palette.edge)

    // Passing onClick to Surface makes the whole card one click target. enabled = false, set by
    // the callers while busy, blocks the click.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .automationId("btnShareShop"),
        shape = shape,
        color = Color.White,
        border = border,
        contentColor = palette.primaryDark,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because it is decorative; the title and subtitle
            // text carry the meaning.
            Icon(Icons.Filled.QrCode2, contentDescription = null, tint = palette.primary)
            Column {
                Text(stringResource(R.string.share_shop_title), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.share_shop_row_sub), color = palette.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
