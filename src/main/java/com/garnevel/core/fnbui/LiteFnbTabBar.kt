/*
 * Builds the Lite FnB tab list and sends each tap either into the orders hub or to the caller's
 * navigation, recomposing as the collected hub state changes.
 */
package com.garnevel.core.fnbui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHub
import com.garnevel.core.liteui.LiteTab
import com.garnevel.core.liteui.LiteTabBar

/**
 * Tab bar for Lite FnB destinations. The Online tab is shown as selected
 * while the live order list or an order is open.
 */
@Composable
fun LiteFnbTabBar(
    hub: LiteFnbOrdersHub,
    home: LiteTab,
    routeTab: LiteTab?,
    onNavigate: (LiteTab) -> Unit,
    onReselect: (LiteTab) -> Unit = {},
    modifier: Modifier = Modifier,
    showOnline: Boolean = true,
    plateSale: Boolean = false,
) {
    // When the route maps to no tab, nothing is drawn.
    if (routeTab == null) return
    val state by hub.state.collectAsState()
    val liveHub = state.listOpen || state.openId != null
    val selected = if (liveHub) LiteTab.Online else routeTab
    val tabs = buildList {
        add(home); if (showOnline) add(LiteTab.Online); add(LiteTab.Receipts); add(LiteTab.Menu); add(LiteTab.Settings)
    }
    val badges = mapOf(LiteTab.Online to state.menuBadge)
    // Keyed on liveHub and routeTab so the lambda never acts on stale values.
    val onSel = remember(hub, liveHub, routeTab, onNavigate, onReselect) {
        { tab: LiteTab ->
            if (tab == LiteTab.Online) { hub.close(); hub.openList() } else {
                if (liveHub) { hub.close(); hub.closeList() }
                // Tapping the current tab while the hub is open only closes the hub, and
                // onReselect is skipped.
                if (tab != routeTab) onNavigate(tab) else if (!liveHub) onReselect(tab)
            }
        }
    }
    LiteTabBar(tabs, selected, onSel, modifier, badges, plateSale)
}
