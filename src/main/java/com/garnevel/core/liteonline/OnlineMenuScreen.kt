/*
 * Renders the online availability screen purely from an OnlineMenuUiState snapshot and sends every
 * user action out through callbacks; apart from the scroll position it remembers nothing itself.
 * OnlineMenuContent puts the colors into LocalOnlineColors, which helpers such as SearchField
 * read. The layout is a fixed header (search and filter chips) above a scrolling column holding
 * any error, the item card, "show more" and the add button. SearchField is controlled: it displays
 * state.query and reports edits through onQuery, so typed text appears only once the caller feeds
 * the new query back in state.
 */
package com.garnevel.core.liteonline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The availability editor — pure presentation. Filter pills, a
 * search box, a card of rows with a toggle each, "show more", and an
 * add button.
 *
 * [onEditPrice] gives the "no price" error an add-price action;
 * null leaves that action out.
 */
@Composable
fun OnlineMenuContent(
    state: OnlineMenuUiState,
    colors: LiteOnlineColors,
    deviceName: String,
    retail: Boolean,
    currency: String,
    onBack: () -> Unit,
    onQuery: (String) -> Unit,
    onFilter: (MenuFilter) -> Unit,
    /** Flip one item's online availability by product id. */
    onToggle: (String) -> Unit,
    /** Called with a row's product id when the row is tapped. */
    onOpen: (String) -> Unit,
    onMore: () -> Unit,
    onAddDish: () -> Unit,
    onRetry: () -> Unit,
    /** Called with the product id from a "no price" error. null leaves the action out. */
    onEditPrice: ((String) -> Unit)? = null,
) {
    // SearchField reads its colors from LocalOnlineColors.current, so it only picks up these
    // colors when called inside this block.
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        Column(Modifier.fillMaxSize().background(colors.ground)) {
            TopBar(
                title = stringResource(R.string.lon_menu_title),
                onBack = onBack,
                deviceName = deviceName,
            )

            // The header sits outside the weighted scrolling column below, so search and filters
            // stay in place while the list scrolls.
            Column(
                modifier = Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The placeholder wording follows retail; the field's text always comes from
                // state.query.
                SearchField(
                    value = state.query,
                    onChange = onQuery,
                    placeholder = stringResource(
                        if (retail) R.string.lon_find_item else R.string.lon_find_dish,
                    ),
                )
                // Each chip's count comes from the state rather than from the visible items, and
                // its selected look follows state.filter, so a tap only shows as selected after
                // the caller updates the filter.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OnlineChip(
                        stringResource(R.string.lon_filter_all, state.total),
                        state.filter == MenuFilter.All,
                        { onFilter(MenuFilter.All) },
                        Modifier.tag("menuFilterAll"),
                        44.dp,
                    )
                    OnlineChip(
                        stringResource(R.string.lon_filter_online, state.onlineCount),
                        state.filter == MenuFilter.Online,
                        { onFilter(MenuFilter.Online) },
                        Modifier.tag("menuFilterOnline"),
                        44.dp,
                    )
                    OnlineChip(
                        stringResource(R.string.lon_filter_soldout, state.soldOutCount),
                        state.filter == MenuFilter.SoldOut,
                        { onFilter(MenuFilter.SoldOut) },
                        Modifier.tag("menuFilterSoldOut"),
                        44.dp,
                    )
                }
            }

            // weight(1f) gives this column the height left under the header, and verticalScroll
            // lets only this part scroll. navigationBarsPadding keeps the last button clear of the
            // system navigation bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A zero-height first child still gets the 10dp spacedBy gap after it, which pads
                // the content below the header.
                Spacer(Modifier.height(0.dp))
                // The error banner appears whether or not items are present, so a failed toggle
                // shows above a filled list.
                state.error?.let { err ->
                    OnlineError(
                        message = errorText(err.error, err.itemName),
                        retry = when {
                            // The action is chosen in order. A NoPrice error with both a product
                            // id and onEditPrice gets "add price". Otherwise an error without an
                            // item name gets "try again" wired to onRetry. Any remaining case gets
                            // no button. For example, a NoPrice error for an item named "Tea" with
                            // onEditPrice null ends with no action, while the same error with no
                            // item name falls through to retry.
                            err.error.kind == OnlineErrorKind.NoPrice &&
                                err.productId != null && onEditPrice != null ->
                                stringResource(R.string.lon_add_price) to
                                    ({ onEditPrice(err.productId) })
                            err.itemName == null ->
                                stringResource(R.string.lon_try_again) to onRetry
                            else -> null
                        },
                    )
                }

                // An empty list shows a placeholder box instead of the card, and "show more" is
                // then never offered.
                if (state.items.isEmpty()) {
                    Box(
                        Modifier.fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        when {
                            // loading is checked first, so a reload after an error shows the
                            // spinner instead of leaving the box blank.
                            state.loading -> CircularProgressIndicator(color = colors.primary)
                            // A failed load shows its message above, so the box stays empty.
                            state.error == null -> Text(
                                text = stringResource(R.string.lon_menu_empty),
                                style = OnlineType.rowSub.copy(fontSize = 14.sp),
                                color = colors.muted,
                            )
                        }
                    }
                } else {
                    OnlineCard(
                        padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp),
                    ) {
                        // Dividers go only between rows, so n items draw n − 1 dividers.
                        state.items.forEachIndexed { i, item ->
                            if (i > 0) RowDivider()
                            // One subtitle line per row state.
                            val on = OnlineMenuViewModel.isOnApp(item)
                            // Only the first matching flag decides the subtitle. An item that is
                            // both online and sold out today shows the red sold-out text, not its
                            // price. Only the online case is bold and formats the price with
                            // currency.
                            val (subtitle, subtitleColor, bold) = when {
                                item.soldOutToday ->
                                    Triple(stringResource(R.string.lon_sold_out_back), colors.khaiRedDark, false)
                                item.restricted ->
                                    Triple(stringResource(R.string.lon_not_on_app), colors.muted, false)
                                item.online ->
                                    Triple(OnlineFormat.money(item.price, currency), colors.muted, true)
                                else ->
                                    Triple(stringResource(R.string.lon_counter_only), colors.muted, false)
                            }
                            // Tags built from productId make each row and switch unique for tests.
                            // Tapping the row opens the item, the switch only flips it, and the
                            // switch is busy while its id is in state.pending.
                            OnlineRow(
                                title = item.name,
                                subtitle = subtitle,
                                modifier = Modifier.tag("menuRow_${item.productId}"),
                                subtitleColor = subtitleColor,
                                subtitleBold = bold,
                                onClick = { onOpen(item.productId) },
                                trailing = {
                                    OnlineSwitch(
                                        checked = on,
                                        contentDescription = stringResource(
                                            R.string.lon_item_online, item.name,
                                        ),
                                        onCheckedChange = { onToggle(item.productId) },
                                        modifier = Modifier.tag("menuSwitch_${item.productId}"),
                                        busy = item.productId in state.pending,
                                    )
                                },
                            )
                        }
                    }
                    // "Show more" appears only when items exist and hasMore is set. It shows busy
                    // while any load runs and calls onMore to fetch more.
                    if (state.hasMore) {
                        OnlineButton(
                            text = stringResource(R.string.lon_show_more),
                            kind = OnlineButtonKind.Quiet,
                            busy = state.loading,
                            onClick = onMore,
                            modifier = Modifier.tag("menuMore"),
                        )
                    }
                }

                // The add button is always rendered, after the list or the empty box, whatever the
                // loading or error state.
                OnlineButton(
                    text = stringResource(if (retail) R.string.lon_add_item else R.string.lon_add_dish),
                    kind = OnlineButtonKind.Line,
                    onClick = onAddDish,
                    modifier = Modifier.tag("menuAddDish"),
                    height = 46.dp,
                )
                // Trailing space below the add button at the end of the scroll.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Single-line search box that draws its own rounded frame, icon and placeholder around the field's
 * text, and tells the keyboard to show a search action.
 */
@Composable
private fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String) {
    val c = LocalOnlineColors.current
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        textStyle = TextStyle(color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold),
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(2.dp, c.line, RoundedCornerShape(14.dp))
            .tag("menuSearch"),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon only decorates the field, so it has no content description.
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    tint = c.muted,
                    modifier = Modifier.size(20.dp),
                )
                Box(Modifier.weight(1f)) {
                    // The placeholder shows only while the value is empty. inner() is drawn after
                    // it in the same Box, so the cursor sits on top of the placeholder.
                    if (value.isEmpty()) Text(
                        placeholder,
                        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                        color = c.faint,
                    )
                    inner()
                }
            }
        },
    )
}
