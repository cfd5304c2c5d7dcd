/*
 * Builds the Lite "More" tab as one vertically scrolling column of rows, each forwarding a tap to
 * a lambda supplied by the caller. On first composition it asks a suspend callback for an
 * attention count and keeps it in local state, showing a warning banner only while that count is
 * positive. The online-orders row appears only when its nullable handler is given. Every tappable
 * row goes through MoreRow, which fixes the shared layout and tags it with an automation id.
 */
package com.garnevel.service.lite.ui.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R

/**
 * "More" tab for Lite: the attention summary, the optional online-orders entry, the items-lookup entry
 * and the tail actions (close till, lock, settings) — each a large row.
 */
@Composable
fun MoreScreen(
    cashier: String,
    tillNo: String,
    needsAttention: suspend () -> Int,
    onItems: () -> Unit,
    onCloseTill: () -> Unit,
    onLock: () -> Unit,
    onSettings: () -> Unit,
    onOnlineOrders: (() -> Unit)? = null,
) {
    // Starting at 0 keeps the banner hidden until the count arrives; remember keeps the value
    // across recompositions only while the screen stays in composition.
    var attention by remember { mutableIntStateOf(0) }
    // The Unit key runs this once per entry into composition, so a different needsAttention lambda
    // passed later is not called. Any exception becomes 0, which hides the banner instead of
    // failing the screen.
    LaunchedEffect(Unit) { attention = runCatching { needsAttention() }.getOrDefault(0) }

    // Padding comes after verticalScroll, so it belongs to the scrolled content and moves with it.
    // spacedBy puts 10dp between the children that are present, so a hidden banner or
    // online-orders row leaves no gap.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(R.string.svc_more_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // The format arguments are passed in the order cashier, then till number, to match the
        // string's placeholders.
        Text(
            stringResource(R.string.svc_more_signed_in, cashier, tillNo),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.automationId("moreCashier"),
        )
        // For example, a count of 3 shows the banner with 3 filled into the message, while 0, a
        // negative count or a failed call shows nothing.
        if (attention > 0) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                modifier = Modifier.fillMaxWidth().automationId("moreAttention"),
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The null content description marks the icon as decorative, because the text
                    // beside it carries the message.
                    Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.onErrorContainer)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.svc_more_attention, attention),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // The nullable handler doubles as the switch for this entry. Its label comes from the core
        // liteui module's resources, not from this module's R.
        if (onOnlineOrders != null) {
            MoreRow(
                icon = Icons.Filled.ShoppingBag,
                label = stringResource(com.garnevel.core.liteui.R.string.loo_title),
                onClick = onOnlineOrders,
                id = "moreOnlineOrders",
            )
        }
        // These four rows are unconditional and always appear in this order after the optional
        // entries above.
        MoreRow(
            icon = Icons.AutoMirrored.Filled.List,
            label = stringResource(R.string.svc_more_items),
            onClick = onItems,
            id = "moreItems",
        )
        MoreRow(
            icon = Icons.AutoMirrored.Filled.ExitToApp,
            label = stringResource(R.string.svc_more_close_till),
            onClick = onCloseTill,
            id = "moreCloseTill",
        )
        MoreRow(
            icon = Icons.Filled.Lock,
            label = stringResource(R.string.svc_more_lock),
            onClick = onLock,
            id = "moreLock",
        )
        MoreRow(
            icon = Icons.Filled.Settings,
            label = stringResource(R.string.svc_more_settings),
            onClick = onSettings,
            id = "moreSettings",
        )
    }
}

/**
 * Shared row for every entry on this tab: the id becomes the row's automation id, and onClick runs
 * when the row is tapped.
 */
@Composable
private fun MoreRow(icon: ImageVector, label: String, id: String, onClick: () -> Unit) {
    // The clickable sits on the Surface itself, so the whole row is the tap target. The minimum
    // height of 60dp keeps the target large even when the label is short.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(onClick = onClick)
            .automationId(id),
        shape = RoundedCornerShape(14.dp),
        tonalElevation = 1.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services read only the label.
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(14.dp))
            Text(label, style = MaterialTheme.typography.titleMedium)
        }
    }
}
