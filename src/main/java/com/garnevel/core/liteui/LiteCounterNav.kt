/*
 * Draws the counter's bottom tab bar and its sync status pill with Compose. liteTabLabel and
 * liteTabIcon turn each LiteTab into a string resource and a vector icon, and LiteTabBar uses both
 * to build one navigation item per tab, taking its colours from LocalLitePalette. LiteCounterSync
 * collects the online StateFlow and reads the pending count again every three seconds. It passes
 * both to LiteSync.stateOf and hands the resulting state, together with the count, to
 * LiteSyncLine. LiteSyncLine then picks the colours and the joined label for that state.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * The when is an expression passed to stringResource, so it must cover every LiteTab value. Adding
 * a tab will not compile until it gets a label resource here, and the same holds for liteTabIcon
 * below.
 */
@Composable
fun liteTabLabel(tab: LiteTab): String = stringResource(
    when (tab) {
        LiteTab.Tables -> R.string.lui_tab_tables
        LiteTab.Orders -> R.string.lui_tab_orders
        LiteTab.Sale -> R.string.lui_tab_sale
        LiteTab.Today -> R.string.lui_tab_today
        LiteTab.Sell -> R.string.lui_tab_sell
        LiteTab.Online -> R.string.lui_tab_online
        LiteTab.Receipts -> R.string.lui_tab_receipts
        LiteTab.Menu -> R.string.lui_tab_menu
        LiteTab.Items -> R.string.lui_tab_items
        LiteTab.Settings -> R.string.lui_tab_settings
        LiteTab.More -> R.string.lui_tab_more
    },
)

/**
 * Per-tab icon. [plate] gives the Sale tab its plate icon; otherwise it
 * keeps the grid icon.
 */
fun liteTabIcon(tab: LiteTab, plate: Boolean = false): ImageVector = when (tab) {
    LiteTab.Tables -> Icons.Filled.TableRestaurant
    LiteTab.Orders -> Icons.Filled.FormatListNumbered
    // Sale is the only tab whose icon depends on plate. With plate false, Sale and Sell both show
    // GridView.
    LiteTab.Sale -> if (plate) Icons.Filled.Restaurant else Icons.Filled.GridView
    LiteTab.Today -> Icons.Filled.CalendarToday
    LiteTab.Sell -> Icons.Filled.GridView
    LiteTab.Online -> Icons.Filled.ShoppingBag
    LiteTab.Receipts -> Icons.AutoMirrored.Filled.ReceiptLong
    LiteTab.Menu -> Icons.Filled.RestaurantMenu
    LiteTab.Items -> Icons.Filled.LocalOffer
    LiteTab.Settings -> Icons.Filled.Settings
    LiteTab.More -> Icons.Filled.MoreHoriz
}

/**
 * Counter bottom nav, compacted to 72dp, with 24dp icons and 11sp labels.
 * Takes only presentation inputs; does no gating — the caller passes the
 * ordered [tabs], per-tab [badges] and the [plateSale] icon. Each item
 * carries a `testTag`.
 */
@Composable
fun LiteTabBar(
    tabs: List<LiteTab>,
    selected: LiteTab?,
    onSelect: (LiteTab) -> Unit,
    modifier: Modifier = Modifier,
    badges: Map<LiteTab, Int> = emptyMap(),
    plateSale: Boolean = false,
) {
    // LiteTabBar reads the palette once and uses it for the divider and for every item's selected
    // and unselected colours.
    val palette = LocalLitePalette.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("liteTabBar"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 1dp divider sits above the bar inside the Column, so the bar's 72dp height does not
        // include it.
        HorizontalDivider(thickness = 1.dp, color = palette.edge)
        // The fixed 72dp height replaces NavigationBar's default height, and tonalElevation 0
        // keeps the white container from being tinted.
        NavigationBar(
            modifier = Modifier.height(72.dp),
            containerColor = Color.White,
            tonalElevation = 0.dp,
        ) {
            // Items follow the order of tabs. If selected is null or is not in the list, no item
            // is highlighted. A tab listed twice renders twice with the same testTag.
            tabs.forEach { entry ->
                val isSelected = entry == selected
                // A tab missing from badges counts as 0. Because the badge only draws when count >
                // 0, zero or negative counts show no badge.
                val count = badges[entry] ?: 0
                NavigationBarItem(
                    selected = isSelected,
                    onClick = { onSelect(entry) },
                    icon = {
                        BadgedBox(
                            badge = { if (count > 0) LiteCountBadge(count) },
                        ) {
                            // The icon has no contentDescription. Since alwaysShowLabel is true,
                            // the text label below is the item's visible name.
                            Icon(
                                imageVector = liteTabIcon(entry, plateSale),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    },
                    label = {
                        Text(
                            text = liteTabLabel(entry),
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    alwaysShowLabel = true,
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = palette.primaryDark,
                        selectedTextColor = palette.primaryDark,
                        indicatorColor = palette.light2,
                        unselectedIconColor = palette.muted,
                        unselectedTextColor = palette.muted,
                    ),
                    modifier = Modifier.testTag("tab-${entry.name}"),
                )
            }
        }
    }
}

/**
 * Colored sync dot + compact label in a pill. Green when synced; amber +
 * "Waiting: N" when queued; grey + "Offline" when unreachable. The label
 * carries its own state colour. [tillNo], when not blank, appends the till
 * number. [cashier], when not blank, appends the cashier. [onSync], when
 * set, makes the line tappable.
 */
@Composable
fun LiteSyncLine(
    state: LiteSyncState,
    pending: Long?,
    tillNo: String?,
    modifier: Modifier = Modifier,
    cashier: String? = null,
    onSync: (() -> Unit)? = null,
) {
    val palette = LocalLitePalette.current
    // Dot, label and pill colours per state.
    val (dot, fg, pill) = when (state) {
        LiteSyncState.Synced ->
            Triple(palette.green, palette.okInk, palette.okBg)
        LiteSyncState.Waiting ->
            Triple(palette.amber, palette.amberDark, palette.amberLight)
        LiteSyncState.Offline ->
            Triple(palette.muted, palette.ink2, palette.line)
    }
    val label = when (state) {
        LiteSyncState.Synced -> stringResource(R.string.lui_sync_synced)
        // A null pending count is shown as 0 in the Waiting label, for example "Waiting" with
        // argument "0".
        LiteSyncState.Waiting -> stringResource(R.string.lui_sync_waiting, (pending ?: 0L).toString())
        LiteSyncState.Offline -> stringResource(R.string.lui_sync_offline)
    }
    // Blank or null till and cashier values are dropped before joining, so no stray separators
    // appear. For example, Offline with tillNo "4" and cashier "  " gives the offline label, " ·
    // ", and then the till_number string formatted with "4".
    val full = listOfNotNull(
        label,
        tillNo?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.lui_till_number, it) },
        cashier?.takeIf { it.isNotBlank() },
    ).joinToString(" · ")
    // When onSync is set, clickable is chained after the caller's modifier, and testTag comes last
    // either way. The 999dp corner radius gives the pill fully round ends at this height.
    Surface(
        modifier = (if (onSync != null) modifier.clickable(onClick = onSync) else modifier)
            .testTag("syncStatusIcon"),
        shape = RoundedCornerShape(999.dp),
        color = pill,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An 8dp circle filled with the state's dot colour, placed 6dp before the label.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(dot, CircleShape),
            )
            // maxLines 1 with an ellipsis means a long till or cashier suffix is cut off at the
            // end rather than wrapping the pill.
            Text(
                text = full,
                color = fg,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * LiteCounterSync wires live inputs to LiteSyncLine. Online status comes from the flow, and the
 * pending count comes from polling readPending. Till, cashier and onSync pass through unchanged.
 */
@Composable
fun LiteCounterSync(
    online: StateFlow<Boolean>,
    readPending: suspend () -> Long,
    tillNo: String? = null,
    modifier: Modifier = Modifier,
    cashier: String? = null,
    onSync: (() -> Unit)? = null,
) {
    // Each new value on the online flow recomposes with the current pending count, without waiting
    // for the next poll.
    val isOnline by online.collectAsState()
    // pending starts as null, so until the first read finishes, LiteSync.stateOf is called with a
    // null count.
    var pending by remember { mutableStateOf<Long?>(null) }
    // Re-reads the pending count every 3s while composed; a failed read
    // shows as null.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the loop starts once when LiteCounterSync enters
        // composition and keeps the readPending lambda it first captured. The loop stops only when
        // the effect is cancelled on leaving composition.
        while (true) {
            // The read runs on Dispatchers.IO, so a blocking reader does not hold the main thread.
            // The result is assigned back in the effect's own context, and any thrown error
            // becomes null.
            pending = runCatching { withContext(Dispatchers.IO) { readPending() } }.getOrNull()
            delay(3_000)
        }
    }
    // The same pending value is used twice: to derive the state and as the count shown in the
    // Waiting label. Both therefore always come from the same read.
    LiteSyncLine(LiteSync.stateOf(isOnline, pending), pending, tillNo, modifier, cashier, onSync)
}
