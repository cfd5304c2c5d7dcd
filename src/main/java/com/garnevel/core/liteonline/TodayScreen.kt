/*
 * Renders two shop-hours screens from a shop UI state: TodayContent shows the hours hero, pause or
 * resume controls, tomorrow's closed toggle, the grouped closed days and a link to the usual
 * hours, and HoursContent shows the weekly hours editor with a pinned save button. Neither screen
 * changes shop data itself; every user action goes out through a callback, and the screens redraw
 * from the next state they are given. Only dialog visibility and the in-progress dialog inputs
 * live in local remembered state. Dates are YYYY-MM-DD string keys compared as strings, and
 * utcMillis turns a key into UTC-midnight millis for the date picker.
 */
package com.garnevel.core.liteonline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.components.ReadableDatePicker
import com.garnevel.core.designsystem.components.rememberReadableDatePickerState

import java.util.Calendar
import java.util.TimeZone

/**
 * Today screen: hours hero, pause card, and the rows for tomorrow,
 * closed days and usual hours.
 */
@Composable
fun TodayContent(
    s: OnlineShopUiState,
    colors: LiteOnlineColors,
    deviceName: String?,
    tomorrow: String,
    onBack: () -> Unit,
    onPause: (minutes: Int) -> Unit,
    onPauseRest: () -> Unit,
    onResume: () -> Unit,
    onToggleTomorrow: () -> Unit,
    onAddClosed: (dateFrom: String, dateTo: String, note: String?) -> Unit,
    onRemoveClosed: (dates: List<String>) -> Unit,
    onUsualHours: () -> Unit,
) {
    // PauseChip, ClosedDaysDialog and DateBox read LocalOnlineColors.current, so they get the
    // passed palette only because they are called inside this provider.
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        // shop may be null, and every use below is null-safe, so the screen still renders: the
        // hero shows "--:--", the list of closed days is empty, and the hours summary gets an
        // empty list.
        val shop = s.shop
        // remember keeps this flag across recompositions but not across activity recreation, so an
        // open closed-days dialog closes after a configuration change.
        var showClosedDialog by remember { mutableStateOf(false) }
        // A non-null group shows the open-again confirmation at the bottom of this function;
        // confirming, cancelling or dismissing sets it back to null.
        var selectedGroup by remember { mutableStateOf<ClosedGroup?>(null) }
        Column(
            modifier = Modifier.fillMaxSize().background(colors.ground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar sits outside the scrolling column, so it stays fixed while the content
            // below scrolls.
            TopBar(title = stringResource(R.string.lon_hours_title), onBack = onBack, deviceName = deviceName)
            // Only the bottom inset is consumed here.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The hero shows the hours of the first open day; it is not
                // emphasized while the shop is paused.
                val today = shop?.hours?.let { HoursRules.normalize(it).firstOrNull { d -> !d.closed } }
                // The fallback applies when shop is null, when hours are null, or when every
                // normalized day is closed.
                val heroLine = today?.ranges?.let { OnlineFormat.compact(it) } ?: "--:--"
                // BoxWithConstraints exposes the measured maxWidth so HoursHero can size its line
                // to the space available.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // emphasized is true whenever the status is not Paused, including when shop is
                    // null, because null never equals ShopStatus.Paused.
                    HoursHero(
                        colors = colors,
                        line = heroLine,
                        status = stringResource(R.string.lon_ill_open),
                        maxWidth = maxWidth,
                        emphasized = shop?.status != ShopStatus.Paused,
                    )
                }
                // The error sits between the hero and the cards, so it shows without scrolling.
                if (s.error != null) OnlineError(errorText(s.error))

                // 1. Pause card.
                OnlineCard(modifier = Modifier.tag("pauseCard")) {
                    // The comparison can only be true for a non-null shop, which is why
                    // shop.pausedUntil can be read directly inside this branch.
                    if (shop?.status == ShopStatus.Paused) {
                        // When whenText yields null, the paused title is formatted with an empty
                        // string in place of the time.
                        val untilText = whenText(shop.pausedUntil).orEmpty()
                        Text(stringResource(R.string.lon_paused_title, untilText), color = colors.ink, style = OnlineType.rowTitle)
                        Spacer(Modifier.height(10.dp))
                        // The spinner appears only while the pending action is Resume, so a pause
                        // action in flight does not mark this button busy.
                        OnlineButton(
                            text = stringResource(R.string.lon_resume_now),
                            onClick = onResume,
                            modifier = Modifier.tag("pauseResume"),
                            busy = s.busy == ShopAction.Resume,
                            height = 48.dp,
                        )
                    } else {
                        // The pause layout shows whenever the status is anything but Paused,
                        // including when no shop is loaded yet.
                        Text(stringResource(R.string.lon_pause_title), color = colors.ink, style = OnlineType.rowTitle)
                        Spacer(Modifier.height(10.dp))
                        // Three equal-width chips in one row.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Each chip compares s.busy with its own ShopAction, so only the chip
                            // whose request is pending turns into a spinner.
                            PauseChip(
                                text = stringResource(R.string.lon_pause_30),
                                busy = s.busy == ShopAction.Pause30,
                                modifier = Modifier.weight(1f).tag("pause30"),
                                onClick = { onPause(30) },
                            )
                            // Both timed chips go through onPause and differ only in the minute
                            // count they pass.
                            PauseChip(
                                text = stringResource(R.string.lon_pause_60),
                                busy = s.busy == ShopAction.Pause60,
                                modifier = Modifier.weight(1f).tag("pause60"),
                                onClick = { onPause(60) },
                            )
                            // The rest-of-day pause has its own callback because it carries no
                            // minute count.
                            PauseChip(
                                text = stringResource(R.string.lon_pause_rest),
                                busy = s.busy == ShopAction.PauseRest,
                                modifier = Modifier.weight(1f).tag("pauseRest"),
                                onClick = onPauseRest,
                            )
                        }
                    }
                }

                // 2. Rows: tomorrow, closed days, usual hours.
                OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
                    // Matches by exact string equality between tomorrow's key and each closed
                    // day's date; the result is false when shop or closedDays is null.
                    val tomorrowClosed = shop?.closedDays?.any { it.date == tomorrow } == true
                    // A closed tomorrow shows its subtitle in dark red.
                    val dayHours = shop?.hours?.let { HoursRules.normalize(it) }
                        ?.find { it.day == OnlineFormat.weekdayOf(tomorrow) }
                    // A closed-day entry for tomorrow takes precedence over the weekly hours. With
                    // no entry, an open weekday shows its compact ranges. A closed or missing
                    // weekday falls to the generic closed text.
                    val tomorrowSub = when {
                        tomorrowClosed -> stringResource(R.string.lon_tomorrow_closed)
                        dayHours != null && !dayHours.closed ->
                            stringResource(R.string.lon_tomorrow_usual, OnlineFormat.compact(dayHours.ranges))
                        else -> stringResource(R.string.lon_hours_closed)
                    }
                    // The chip only reports the tap; its selected state comes from tomorrowClosed,
                    // so it flips only when a new state arrives with tomorrow added or removed.
                    OnlineRow(
                        title = stringResource(R.string.lon_tomorrow),
                        subtitle = tomorrowSub,
                        modifier = Modifier.tag("tomorrowRow"),
                        subtitleColor = if (tomorrowClosed) colors.khaiRedDark else null,
                        trailing = {
                            OnlineChip(
                                text = stringResource(R.string.lon_closed),
                                selected = tomorrowClosed,
                                onClick = onToggleTomorrow,
                                modifier = Modifier.tag("tomorrowClosed"),
                                minHeight = 44.dp,
                            )
                        },
                    )
                    // Every closed-day group gets its own tappable row, labelled
                    // "Set"; tomorrow without a note is left to the row above.
                    // Tapping opens the open-again confirmation.
                    val locale = currentLocale()
                    // Only tomorrow's entry without a note is dropped. If tomorrow has a note, it
                    // shows both as the selected chip above and inside a group here.
                    val nonTomorrowClosed = (shop?.closedDays ?: emptyList())
                        .filterNot { it.date == tomorrow && it.note == null }
                    // Each group carries first, last, count, note and dates; the grouping rule
                    // itself lives in OnlineFormat.groupClosedDays.
                    for (group in OnlineFormat.groupClosedDays(nonTomorrowClosed)) {
                        RowDivider()
                        // A one-day group shows a single short date; a longer group shows "first -
                        // last" in the current locale.
                        val dates = if (group.count == 1) {
                            OnlineFormat.shortDate(group.first, locale)
                        } else {
                            "${OnlineFormat.shortDate(group.first, locale)} - ${OnlineFormat.shortDate(group.last, locale)}"
                        }
                        // Titled by the note (or a generic title without one);
                        // the dates go in the subtitle.
                        val title = group.note?.let {
                            // group.count is used twice: once as the plural quantity that picks
                            // the form, and again as the second format argument after the note.
                            pluralStringResource(R.plurals.lon_closed_days, group.count, it, group.count)
                        } ?: stringResource(R.string.lon_closed_days_untitled)
                        // The test tag is keyed by the group's first date. Tapping stores the
                        // group so the confirmation dialog opens for it.
                        OnlineRow(
                            title = title,
                            subtitle = stringResource(R.string.lon_closed_dates, dates),
                            modifier = Modifier.tag("closedGroup_${group.first}"),
                            onClick = { selectedGroup = group },
                            trailing = {
                                Tag(
                                    text = stringResource(R.string.lon_set),
                                    bg = colors.warnBg,
                                    fg = colors.warnInk,
                                )
                            },
                        )
                    }
                    // A divider follows every group and also comes before the link, so rows stay
                    // separated even when no groups are listed.
                    RowDivider()
                    // Full-width, 48dp-tall link that opens the closed-days dialog.
                    Text(
                        text = stringResource(R.string.lon_add_closed_days),
                        color = colors.primaryDark,
                        style = OnlineType.chip,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable { showClosedDialog = true }
                            .padding(vertical = 14.dp)
                            .tag("addClosedDays"),
                    )
                    // heightIn keeps the link at least 48dp tall, which holds the tap target size
                    // regardless of text height.
                    RowDivider()
                    // hoursSummary receives an empty list when shop or its hours are null.
                    OnlineRow(
                        title = stringResource(R.string.lon_usual_hours),
                        subtitle = hoursSummary(shop?.hours.orEmpty()),
                        modifier = Modifier.tag("usualHours"),
                        onClick = onUsualHours,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        // Save forwards the three values and then hides the dialog. Leaving composition discards
        // the dialog's remembered from, to and note, so the next open starts again at tomorrow.
        if (showClosedDialog) {
            ClosedDaysDialog(
                tomorrow = tomorrow,
                onSave = { f, t, n -> onAddClosed(f, t, n); showClosedDialog = false },
                onClose = { showClosedDialog = false },
            )
        }
        // Confirmation for opening a closed-day group again.
        selectedGroup?.let { group ->
            val locale = currentLocale()
            // Confirming passes every date in the group to onRemoveClosed in one call, then clears
            // the selection. Cancel and outside dismissal only clear it.
            AlertDialog(
                onDismissRequest = { selectedGroup = null },
                confirmButton = {
                    TextButton(
                        onClick = { onRemoveClosed(group.dates); selectedGroup = null },
                        modifier = Modifier.tag("openAgainYes"),
                    ) {
                        // The confirm label uses the primary color and cancel the muted one,
                        // matching the closed-days dialog's buttons.
                        Text(stringResource(R.string.lon_open_again_yes), color = colors.primaryDark, style = OnlineType.chip)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { selectedGroup = null }) {
                        // Cancel only clears selectedGroup and sends nothing upstream.
                        Text(stringResource(R.string.lon_cancel), color = colors.muted, style = OnlineType.chip)
                    }
                },
                title = {
                    Text(
                        stringResource(
                            R.string.lon_open_again_title,
                            group.dates.joinToString(", ") { OnlineFormat.shortDate(it, locale) },
                        ),
                        style = OnlineType.rowTitle.copy(fontSize = 17.sp),
                    )
                },
                containerColor = Color.White,
            )
        }
    }
}

/** One pause chip; while busy it shows a spinner in place of the chip. */
@Composable
private fun PauseChip(text: String, busy: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Colors come from the composition local that TodayContent provides.
    val colors = LocalOnlineColors.current
    // While busy, the chip is replaced by a non-clickable row with a 44dp minimum height, so the
    // pending action cannot be tapped again and the row keeps roughly the chip's height.
    if (busy) {
        Row(
            modifier = modifier.heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner keeps the caller's modifier through the outer Row, so it takes the same
            // weighted width the chip had.
            CircularProgressIndicator(
                modifier = Modifier.height(22.dp),
                color = colors.primary,
                strokeWidth = 2.5.dp,
            )
        }
    } else {
        // selected is always false, because a pause chip is an action rather than a toggle;
        // maxLines 2 lets longer labels wrap inside the narrow third-width slot.
        OnlineChip(
            text = text,
            selected = false,
            onClick = onClick,
            modifier = modifier,
            maxLines = 2,
            vPad = 8.dp,
        )
    }
}

/**
 * Dialog for adding closed days: From and To date boxes plus an optional
 * note. Dates before tomorrow can't be picked. "To" never precedes "From";
 * it clamps up when "From" moves past it.
 */
@Composable
private fun ClosedDaysDialog(tomorrow: String, onSave: (String, String, String?) -> Unit, onClose: () -> Unit) {
    // Colors are read from the local provided by TodayContent, which this dialog runs under.
    val colors = LocalOnlineColors.current
    // Both ends start at tomorrow, so an immediate save records the single day tomorrow.
    var from by remember { mutableStateOf(tomorrow) }
    var to by remember { mutableStateOf(tomorrow) }
    var note by remember { mutableStateOf("") }
    // Three states: null shows no picker, true edits From, and false edits To.
    var picking by remember { mutableStateOf<Boolean?>(null) } // true = From, false = To
    // The locale is read once here and reused to format both date boxes.
    val locale = currentLocale()
    // Save clamps To up to From when it is earlier; plain string comparison orders zero-padded
    // YYYY-MM-DD keys correctly. The note goes through as typed, never null.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onSave(from, if (to < from) from else to, note) }, modifier = Modifier.tag("closedSave")) {
                Text(stringResource(R.string.lon_save), color = colors.primaryDark, style = OnlineType.chip)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.lon_cancel), color = colors.muted, style = OnlineType.chip) }
        },
        title = { Text(stringResource(R.string.lon_add_closed_days), style = OnlineType.h1.copy(fontSize = 19.sp)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each weighted box takes half the row, and tapping one sets which end the picker
                // edits.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    DateBox(stringResource(R.string.lon_closed_from), OnlineFormat.shortDate(from, locale), Modifier.weight(1f).tag("closedFrom")) { picking = true }
                    DateBox(stringResource(R.string.lon_closed_to), OnlineFormat.shortDate(to, locale), Modifier.weight(1f).tag("closedTo")) { picking = false }
                }
                // take(60) caps the note at 60 characters, so longer pasted text is cut rather
                // than rejected.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(60) },
                    label = { Text(stringResource(R.string.lon_closed_note)) },
                    placeholder = { Text(stringResource(R.string.lon_closed_note_hint)) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = colors.primary,
                        unfocusedBorderColor = colors.line,
                        cursorColor = colors.primary,
                        focusedLabelColor = colors.primaryDark,
                    ),
                    modifier = Modifier.fillMaxWidth().tag("closedNote"),
                )
            }
        },
        containerColor = Color.White,
    )
    // The picker is composed only while picking is non-null, so closing it resets its state, and
    // the next open starts from the current from or to.
    picking?.let { selectingFrom ->
        val minMillis = utcMillis(tomorrow)
        // The initial selection is whichever end is being edited, converted to the UTC-midnight
        // millis the picker works with.
        val dateState = rememberReadableDatePickerState(
            initialSelectedDateMillis = utcMillis(if (selectingFrom) from else to),
            // Forward only: nothing before tomorrow.
            selectableDates = remember(minMillis) {
                // remember is keyed on minMillis, so the same SelectableDates object is reused
                // unless tomorrow changes.
                object : SelectableDates {
                    /**
                     * The picker reports days as UTC-midnight millis, and minMillis is tomorrow's
                     * UTC midnight, so tomorrow and every later day pass while today and earlier
                     * are greyed out.
                     */
                    override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis >= minMillis
                }
            },
        )
        // Confirming with no selected date changes nothing, but it still closes the picker.
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        dateState.selectedDateMillis?.let { ms ->
                            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ms }
                            // The millis are read in a UTC calendar because they mark UTC
                            // midnight; a local zone west of UTC would turn them into the previous
                            // day's key.
                            val ymd = OnlineShopViewModel.ymd(utc)
                            // Moving From past To drags To along to the same day. Moving To before
                            // From is left as is here and clamped on save instead.
                            if (selectingFrom) {
                                from = ymd
                                if (to < ymd) to = ymd
                            } else {
                                to = ymd
                            }
                        }
                        picking = null
                    },
                ) { Text(stringResource(R.string.lon_ok), color = colors.primaryDark, style = OnlineType.chip) }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) { Text(stringResource(R.string.lon_cancel), color = colors.muted, style = OnlineType.chip) }
            },
        ) { ReadableDatePicker(dateState) }
    }
}

/** Epoch millis at UTC midnight of a YYYY-MM-DD key, or 0 when it doesn't match. */
private fun utcMillis(ymd: String): Long {
    // Anything that isn't exactly four, two and two digits separated by hyphens returns 0L without
    // throwing.
    val match = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").matchEntire(ymd) ?: return 0L
    val (y, m, d) = match.destructured
    // Calendar months are zero-based, hence m - 1. The calendar is lenient by default, so
    // out-of-range parts roll over rather than fail.
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // clear() zeroes the time fields, so the result is midnight rather than midnight plus the
        // current time of day.
        clear()
        set(y.toInt(), m.toInt() - 1, d.toInt())
    }.timeInMillis
}

/** One tappable date box in the From/To row. */
@Composable
private fun DateBox(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // Colors come from the surrounding LocalOnlineColors provider.
    val colors = LocalOnlineColors.current
    // One shape serves both clip and border, so the fill, ripple and outline share the same
    // rounded corners.
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters: clip precedes background and clickable so the white fill and ripple
    // stay inside the corners, and padding comes last so only the text is inset.
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .clip(shape)
            .background(Color.White)
            .border(2.dp, colors.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is small and muted so the value underneath reads as the main content.
        Text(label, color = colors.muted, style = OnlineType.rowSub.copy(fontSize = 11.sp))
        Text(value, color = colors.ink, style = OnlineType.rowTitle.copy(fontSize = 17.sp))
    }
}

// ---- Usual hours editor ----

@Composable
fun HoursContent(
    s: OnlineShopUiState,
    colors: LiteOnlineColors,
    deviceName: String?,
    onBack: () -> Unit,
    onChange: (List<DayHours>) -> Unit,
    onSave: () -> Unit,
) {
    // Provides the palette for nested composables that read LocalOnlineColors.
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        // Without a draft, the editor shows HoursRules.everyDay(), so it always has a week to
        // render.
        val days = s.hoursDraft ?: HoursRules.everyDay()
        Column(
            modifier = Modifier.fillMaxSize().background(colors.ground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The fixed top bar stays outside the scrolling column.
            TopBar(title = stringResource(R.string.lon_usual_hours), onBack = onBack, deviceName = deviceName)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Hero reflects the first open day of the draft; "--:--"
                // stands in when every day is closed.
                val firstOpenDay = HoursRules.normalize(days).find { !it.closed }
                // "--:--" appears when every day in the normalized draft is closed.
                val heroLine = firstOpenDay?.ranges?.let { OnlineFormat.compact(it) } ?: "--:--"
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // emphasized is left at its default here, unlike on the today screen.
                    HoursHero(
                        colors = colors,
                        line = heroLine,
                        status = stringResource(R.string.lon_ill_open),
                        maxWidth = maxWidth,
                    )
                }
                // Each edit is reported through onChange. The screen redraws from s.hoursDraft, so
                // an edit only shows once the caller stores the new list.
                HoursEditor(
                    week = days,
                    onChange = onChange,
                    colors = colors,
                )
                // The error shows below the editor, inside the scrolling area.
                if (s.error != null) OnlineError(errorText(s.error))
            }
            // The save button sits outside the scroll column, so it stays pinned at the bottom,
            // and this column is the one that consumes the navigation bar inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 22.dp),
            ) {
                // The spinner shows only while the pending action is Hours.
                OnlineButton(
                    text = stringResource(R.string.lon_save_hours),
                    onClick = onSave,
                    modifier = Modifier.tag("saveHours"),
                    busy = s.busy == ShopAction.Hours,
                )
            }
        }
    }
}
