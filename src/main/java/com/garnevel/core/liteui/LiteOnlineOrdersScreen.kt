/*
 * Draws the online orders board from a flat list of rows. The screen keeps its own tab, channel
 * filter and search text, wraps the text in a query, and hands all three to LiteOnlineOrders,
 * which picks the visible rows and the per-tab counts. The header, status card, tabs, chips and
 * search share the first lazy item, so they scroll away with the cards, and the footer is always
 * the last item. A tap on a card goes back to the host through onRow.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId

/**
 * The online orders board: header with share and shop-settings actions, the shop's status card,
 * Now / Done-today tabs with their counts, channel filter chips and a search, then the matching
 * [rows] (see [LiteOnlineOrders.visible]). [footer] closes the list.
 */
@Composable
fun LiteOnlineOrdersScreen(
    rows: List<OnlineOrderRow>,
    loaded: Boolean,
    onBack: () -> Unit,
    onRow: (OnlineOrderRow) -> Unit,
    offline: Boolean = false,
    updatedAt: String? = null,
    notice: String? = null,
    onShareShop: (() -> Unit)? = null,
    onShopSettings: (() -> Unit)? = null,
    shopStatus: (@Composable () -> Unit)? = null,
    footer: @Composable () -> Unit = {},
) {
    // The view state lives here, not in the host, and rememberSaveable keeps it across recreation.
    // The board opens on the Now tab with no filter and no search.
    var tab by rememberSaveable { mutableStateOf(OnlineOrdersTab.Now) }
    var filter by rememberSaveable { mutableStateOf(OnlineOrdersFilter.All) }
    var search by rememberSaveable { mutableStateOf("") }
    // The query is rebuilt on every recomposition, so each keystroke recomputes both the visible
    // list and the tab counts.
    val query = OnlineOrdersQuery(search = search)
    val visible = LiteOnlineOrders.visible(rows, tab, filter, query)
    val p = LocalLitePalette.current

    LiteScaffold {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.automationId("btnOnlineBack")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.loo_back))
                }
                // The title takes the spare width so the share and settings buttons stay at the
                // end. Each of those buttons appears only when its callback is given.
                Text(stringResource(R.string.loo_title), style = LiteType.h1, modifier = Modifier.weight(1f))
                onShareShop?.let {
                    IconButton(onClick = it, modifier = Modifier.automationId("btnOnlineShare")) {
                        Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.loo_share))
                    }
                }
                onShopSettings?.let {
                    IconButton(onClick = it, modifier = Modifier.automationId("btnOnlineShopSettings")) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.loo_shop_settings))
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One item holds the whole head of the list, so it scrolls off with the cards.
                // Only the back row above the list stays fixed.
                item {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        shopStatus?.invoke()
                        // The offline note, the host's notice and the update time stack in this
                        // order. Each shows only when set, and the first two use the theme's error
                        // colour.
                        if (offline) Text(stringResource(R.string.loo_offline_note), color = MaterialTheme.colorScheme.error)
                        notice?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.automationId("onlineNotice")) }
                        updatedAt?.let { Text(stringResource(R.string.loo_updated, it), color = p.muted, style = LiteType.rowSub) }
                        // The tabs reuse the tender segments. The chosen segment is the tab's
                        // ordinal, and a tap maps the index back through OnlineOrdersTab.entries,
                        // so the labels must stay in the enum's order. Both counts use the current
                        // filter and search, so they shrink as the list is narrowed.
                        LiteTenderSegments(
                            labels = listOf(
                                stringResource(R.string.loo_tab_now) + countSuffix(rows, OnlineOrdersTab.Now, filter, query),
                                stringResource(R.string.loo_tab_done) + countSuffix(rows, OnlineOrdersTab.DoneToday, filter, query),
                            ),
                            selected = tab.ordinal,
                            onSelect = { tab = OnlineOrdersTab.entries[it] },
                        )
                    }
                    // There is one chip per OnlineOrdersFilter entry, in declaration order. The
                    // when below has no else, so a new filter needs its own label there.
                    // Automation ids use the enum name, for example onlineFilter-WebShop.
                    LiteCategoryChips(
                        items = OnlineOrdersFilter.entries.toList(),
                        selected = filter,
                        label = {
                            stringResource(
                                when (it) {
                                    OnlineOrdersFilter.All -> R.string.loo_filter_all
                                    OnlineOrdersFilter.KhaiDelivery -> R.string.loo_filter_khai
                                    OnlineOrdersFilter.WebShop -> R.string.loo_filter_web
                                },
                            )
                        },
                        onSelect = { filter = it },
                        automationIdOf = { "onlineFilter-${it.name}" },
                    )
                    // The text is kept as typed. A non-blank value is one of the two things the
                    // no-match check below treats as narrowing.
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).automationId("onlineSearch"),
                        placeholder = { Text(stringResource(R.string.loo_search_hint)) },
                        singleLine = true,
                    )
                }
                when {
                    // The cases are checked in order, and until loaded only the loading line
                    // shows. The no-match line needs rows to exist and a search or filter to be
                    // active. With rows only in the other tab and nothing narrowing, the tab's own
                    // empty line shows instead: for example, every order done today while Now is
                    // open gives loo_empty_now.
                    !loaded -> item { EmptyLine(stringResource(R.string.loo_loading)) }
                    visible.isEmpty() && rows.isNotEmpty() && (search.isNotBlank() || filter != OnlineOrdersFilter.All) ->
                        item { EmptyLine(stringResource(R.string.loo_no_match)) }
                    visible.isEmpty() -> item {
                        EmptyLine(
                            stringResource(if (tab == OnlineOrdersTab.Now) R.string.loo_empty_now else R.string.loo_empty_done),
                        )
                    }
                    else -> items(visible, key = { it.id }) { row -> OnlineOrderCard(row) { onRow(row) } }
                }
                // The footer closes the list in every state, including while loading and when
                // nothing matches.
                item { Box(Modifier.padding(16.dp)) { footer() } }
            }
        }
    }
}

/** " (n)" after a tab name, or nothing when the tab is empty. */
private fun countSuffix(
    rows: List<OnlineOrderRow>,
    tab: OnlineOrdersTab,
    filter: OnlineOrdersFilter,
    query: OnlineOrdersQuery,
): String = LiteOnlineOrders.badgeText(LiteOnlineOrders.count(rows, tab, filter, query))?.let { " ($it)" }.orEmpty()

/**
 * A full-width muted line with 24 dp padding that stands in for cards in the loading, no-match and
 * empty-tab cases.
 */
@Composable
private fun EmptyLine(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = LocalLitePalette.current.muted,
        style = LiteType.sub,
    )
}

/** The status colour of each tone. */
private fun OnlineTone.ink(p: LitePalette): Color = when (this) {
    // Each tone gives one colour, used for both the dot and the status text of a card. The when
    // has no else, so a new OnlineTone needs a branch here.
    OnlineTone.Answer -> p.khaiRed
    OnlineTone.Warn -> p.amberDark
    OnlineTone.Progress -> p.primary
    OnlineTone.Ready -> p.green
    OnlineTone.Ink -> p.ink
    OnlineTone.Done -> p.okInk
    OnlineTone.Closed -> p.muted
}

/**
 * The title keeps to one line with an ellipsis, and a blank subtitle takes no line. The automation
 * id carries the row id, so a row whose id is 42 is tagged onlineOrder-42.
 */
@Composable
private fun OnlineOrderCard(row: OnlineOrderRow, onClick: () -> Unit) {
    val p = LocalLitePalette.current
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).automationId("onlineOrder-${row.id}"),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = BorderStroke(1.dp, p.edge),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(row.title, style = LiteType.rowTitle, color = p.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (row.subtitle.isNotBlank()) Text(row.subtitle, style = LiteType.rowSub, color = p.muted)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The 8 dp box sets the dot's size, and the circular Surface fills it with the
                    // tone colour.
                    Box(Modifier.size(8.dp).padding(0.dp)) {
                        Surface(Modifier.fillMaxSize(), shape = CircleShape, color = row.tone.ink(p)) {}
                    }
                    Text(row.status, style = LiteType.tag, color = row.tone.ink(p))
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                MoneyText(row.amount, color = p.primaryDark, style = LiteType.mono)
                // The unread badge shows only for a count above zero.
                if (row.chatUnread > 0) LiteCountBadge(row.chatUnread)
            }
        }
    }
}

/**
 * Whether the online shop is taking orders: the status line, an optional note on the pause, and
 * the pause / resume button when [toggleLabel] and [onToggle] are both given.
 */
@Composable
fun LiteOnlineShopStatusCard(
    takingOrders: Boolean,
    statusText: String,
    pausedNote: String?,
    toggleLabel: String?,
    busy: Boolean,
    onToggle: (() -> Unit)?,
) {
    val p = LocalLitePalette.current
    LiteCard(modifier = Modifier.automationId("onlineShopStatus")) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The dot and the text follow takingOrders: green with the ok ink while taking orders,
            // amber with its dark ink otherwise.
            Surface(Modifier.size(12.dp), shape = CircleShape, color = if (takingOrders) p.green else p.amber) {}
            Text(statusText, style = LiteType.rowTitle, color = if (takingOrders) p.okInk else p.amberDark, modifier = Modifier.weight(1f))
            // The button needs both a label and a callback; if either is missing, only the status
            // shows. While busy, the button stays on screen but is disabled, so onToggle can't
            // fire again until the host clears busy.
            if (toggleLabel != null && onToggle != null) {
                OutlinedButton(
                    onClick = onToggle,
                    enabled = !busy,
                    modifier = Modifier.automationId("btnOnlineShopToggle"),
                ) { Text(toggleLabel) }
            }
        }
        // The note shows under the row after a 2 dp gap whenever one is given, even while
        // takingOrders is true.
        pausedNote?.let {
            Spacer(Modifier.size(2.dp))
            Text(it, style = LiteType.rowSub, color = p.muted)
        }
    }
}
