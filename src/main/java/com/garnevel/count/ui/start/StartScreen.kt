/*
 * Builds the start screen of the stock count in Compose: a scrolling column under a top bar with a
 * title, an optional held-periods banner, an optional in-progress card and three mode cards (Now,
 * Early, Late). StartScreen gets all of its data as parameters and returns every tap through
 * callbacks, so apart from the scroll position it keeps no state. The recent-sale text is built
 * once in StartScreen and passed down to the progress card and the Now card, and both show it
 * through SaleWarning. HeldBanner and SaleWarning share the warnGround and warnInk caution
 * colours, and ProgressCard and ModeCard share CARD_SHAPE.
 */
package com.garnevel.count.ui.start

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.ui.UpdateReminderHost
import com.garnevel.core.designsystem.components.KhaiDPrimaryButton
import com.garnevel.core.designsystem.theme.warnGround
import com.garnevel.core.designsystem.theme.warnInk
import com.garnevel.count.R
import com.garnevel.count.domain.CountMode
import com.garnevel.count.domain.StockTakeInProgress
import com.garnevel.count.ui.automationId
import com.garnevel.count.ui.components.CountTopBar
import com.garnevel.count.ui.held.HeldSummary
import com.garnevel.count.ui.held.TimelineShape
import com.garnevel.count.ui.held.appLocale
import com.garnevel.count.ui.held.formatDayList
import com.garnevel.count.ui.held.formatShortDay
import com.garnevel.count.ui.held.CountTimeline

import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * Shared outline of the progress card and the mode cards; ModeCard also clips to it, so the click
 * ripple follows the same rounded corners as the border.
 */
private val CARD_SHAPE = RoundedCornerShape(14.dp)

/**
 * Màn Chọn — Bắt đầu kiểm kho.
 *
 * Khi có ca đang làm dở: nổi [ProgressCard] (Tiếp tục) phía trên ba thẻ mode.
 * [held] = các kỳ giữ lại: ≥1 → biểu ngữ phía trên form, chạm vào mở màn Held list
 * qua [onOpenHeld]; các thẻ mode VẪN chọn được. [suggested] = mode được gợi ý, cho
 * viền nhấn và badge trên thẻ tương ứng; null = không gợi ý.
 */
@Composable
fun StartScreen(
    storeName: String,
    staffName: String,
    pendingOutboxCount: Long,
    updateController: UpdateController?,
    held: List<HeldSummary>,
    now: OffsetDateTime,
    suggested: CountMode?,
    inProgress: StockTakeInProgress?,
    recentSaleMinutes: Long?,
    onContinue: (StockTakeInProgress) -> Unit,
    onChoose: (CountMode) -> Unit,
    onOpenHeld: () -> Unit,
    onOpenSettings: () -> Unit,
    onSwitchStaff: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Update reminder, shown only when a controller is supplied.
    updateController?.let { UpdateReminderHost(it) }
    // The Scaffold's inner padding is applied before verticalScroll, so the scroll viewport starts
    // below the top bar; the 16dp padding comes after it and scrolls with the content.
    Scaffold(
        topBar = {
            CountTopBar(storeName, staffName, pendingOutboxCount, updateController, onSwitchStaff, onOpenSettings, onSignOut)
        },
    ) { inner ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title block uses its own tight 2dp spacing, while its siblings are spaced by the
            // outer column's 12dp.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(stringResource(R.string.start_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.start_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This guard is required and not only cosmetic, because HeldBanner reads held.first()
            // when nothing is ready, which would throw on an empty list.
            if (held.isNotEmpty()) HeldBanner(held, now, onOpenHeld)
            // Null when no recent sale is reported, so no warning is drawn anywhere; 0 or a
            // negative value gives the "just now" string, and 5 gives the plural text for five
            // minutes.
            val warning = recentSaleMinutes?.let { recentSaleText(it) }
            if (inProgress != null) {
                // The date is taken in now's own offset; the click lambda captures the smart-cast
                // non-null inProgress, so onContinue always receives the shown stock take.
                ProgressCard(inProgress, now.toLocalDate(), recentSale = warning) { onContinue(inProgress) }
                // The card resumes this stock take; the modes below start a separate one.
                Text(
                    stringResource(R.string.start_separate),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Each card gets suggested == its own mode, so at most one card is highlighted, and
            // none is when suggested is null; only this Now card is given the recent-sale warning.
            ModeCard(
                CountMode.Now,
                Icons.Filled.Storefront,
                stringResource(R.string.mode_now_title),
                stringResource(R.string.mode_now_tag),
                stringResource(R.string.mode_now_body),
                TimelineShape.Same,
                suggested == CountMode.Now,
                warning = warning,
            ) { onChoose(CountMode.Now) }
            // No warning argument is passed, so the default null keeps SaleWarning off this card.
            ModeCard(
                CountMode.Early,
                Icons.Filled.FastForward,
                stringResource(R.string.mode_early_title),
                stringResource(R.string.mode_early_tag),
                stringResource(R.string.mode_early_body),
                TimelineShape.Forward,
                suggested == CountMode.Early,
            ) { onChoose(CountMode.Early) }
            // Same pattern as the Early card, with the Back timeline shape and no warning.
            ModeCard(
                CountMode.Late,
                Icons.Filled.FastRewind,
                stringResource(R.string.mode_late_title),
                stringResource(R.string.mode_late_tag),
                stringResource(R.string.mode_late_body),
                TimelineShape.Back,
                suggested == CountMode.Late,
            ) { onChoose(CountMode.Late) }
        }
    }
}

/** Recent-sale text for a sale <N> minutes ago; zero or fewer minutes uses the
 *  "just now" string. */
@Composable
private fun recentSaleText(minutes: Long): String =
    if (minutes <= 0L) {
        // Any value of zero or below, including negative minutes, lands here instead of the plural
        // form.
        stringResource(R.string.start_recent_sale_now)
    } else {
        // The minute count is passed twice: first to pick the locale's plural category, then to
        // fill the placeholder, so 1 and 7 can use different wordings.
        pluralStringResource(R.plurals.start_recent_sale, minutes.toInt(), minutes.toInt())
    }

/** A stock take in progress: eyebrow, title with today's date, a detail line with
 * the earlier scan days and the count, a continue button, a hint and, when given,
 * the recent-sale warning. Colors are theme tokens — primary border, tertiary
 * eyebrow. Automation ids pin each piece.
 */
@Composable
private fun ProgressCard(
    progress: StockTakeInProgress,
    today: LocalDate,
    recentSale: String?,
    onContinue: () -> Unit,
) {
    // Read once and used for the 2dp border below.
    val primary = MaterialTheme.colorScheme.primary
    // Despite its name this holds every scan date strictly before today, not one date; for scans
    // on Mon, Tue and Wed with today Wed it gives [Mon, Tue]. Today and later dates are left out
    // because the title already names today.
    val firstDate = progress.dates.filter { it.isBefore(today) }
    // Full-perimeter 2dp primary border.
    Surface(
        shape = CARD_SHAPE,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(2.dp, primary),
        modifier = Modifier.fillMaxWidth().automationId("progressCard"),
    ) {
        // Body of the card: header group, button, hint and optional warning, spaced 10dp apart.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The eyebrow is uppercased with appLocale(), so the casing rules follow the app's
                // locale.
                Text(
                    stringResource(R.string.progress_eyebrow).uppercase(appLocale()),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.tertiary,
                )
                // The title is filled with today's short day, not a date from progress.dates.
                Text(
                    stringResource(R.string.progress_title, formatShortDay(today)),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.automationId("progressTitle"),
                )
                // With no earlier days the today-only plural takes just the count; otherwise the
                // day list comes first and the count second, and this argument order must match
                // the resource placeholders. progress.counts also selects the plural form.
                val detail =
                    if (firstDate.isEmpty()) {
                        pluralStringResource(R.plurals.progress_detail_today, progress.counts, progress.counts)
                    } else {
                        pluralStringResource(R.plurals.progress_detail, progress.counts, formatDayList(firstDate), progress.counts)
                    }
                Text(
                    detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.automationId("progressDetail"),
                )
            }
            // onContinue is passed through unchanged; StartScreen binds it to
            // onContinue(inProgress).
            KhaiDPrimaryButton(
                label = stringResource(R.string.progress_continue),
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().automationId("progressContinue"),
            )
            Text(
                stringResource(R.string.progress_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Drawn last and only when a warning string exists; its automation id differs from the
            // one on the Now card, so tests can tell the two apart.
            recentSale?.let { SaleWarning(it, Modifier.automationId("progressSaleWarning")) }
        }
    }
}

/** Sale-while-counting warning — a caution, never an error (warnGround, 10dp,
 * warning glyph). */
@Composable
private fun SaleWarning(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes first, so its automation id stays on the surface, and
    // fillMaxWidth is added after it.
    Surface(shape = RoundedCornerShape(10.dp), color = warnGround, modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // No content description: the icon is decorative and the text beside it carries the
            // meaning.
            Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = warnInk)
            Text(text, style = MaterialTheme.typography.bodySmall, color = warnInk)
        }
    }
}

/**
 * Held list entry-point banner — a non-error notice on warnGround.
 * Headline counts the held periods; the body names the first held closing day, or
 * the ready text once any is ready. Tapping opens the held list.
 */
@Composable
private fun HeldBanner(held: List<HeldSummary>, now: OffsetDateTime, onOpen: () -> Unit) {
    // True as soon as any held period is ready at now; the detail line then shows the generic
    // ready text instead of a specific day.
    val ready = held.any { it.isReady(now) }
    // Clip comes before clickable, so the ripple stays inside the rounded shape; Role.Button tells
    // accessibility services that the whole banner is a button.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = warnGround,
        border = BorderStroke(1.dp, warnInk.copy(alpha = 0.25f)),
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button, onClick = onOpen)
                .automationId("heldBanner"),
    ) {
        // The 64dp minimum height keeps the tap target steady even when the text is short.
        Row(
            modifier = Modifier.heightIn(min = 64.dp).padding(start = 14.dp, end = 10.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Filled.Schedule, null, Modifier.size(22.dp), tint = warnInk)
            // weight(1f) gives the text every width the icons leave, which pushes the arrow to the
            // end edge.
            Column(Modifier.weight(1f)) {
                // held.size both selects the plural form and fills the count, for example "2" held
                // periods.
                Text(
                    pluralStringResource(R.plurals.start_held_banner, held.size, held.size),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = warnInk,
                )
                val detail =
                    if (ready) {
                        stringResource(R.string.start_held_banner_ready)
                    } else {
                        // Reached only when none is ready; it shows the closing date of the list's
                        // first entry, so the caller's list order decides which day appears.
                        stringResource(R.string.start_held_banner_detail, formatShortDay(held.first().held.closingDate))
                    }
                Text(detail, style = MaterialTheme.typography.bodySmall, color = warnInk)
            }
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = warnInk)
        }
    }
}

/**
 * One mode card: icon tile + title + tag line + body + a small timeline.
 * `suggested` renders a chip and an accent border.
 */
@Composable
private fun ModeCard(
    mode: CountMode,
    icon: ImageVector,
    title: String,
    tag: String,
    body: String,
    shape: TimelineShape,
    suggested: Boolean,
    warning: String? = null,
    onClick: () -> Unit,
) {
    // The tertiary accent is shared by the suggested border, the chip background and the icon
    // tint.
    val accent = MaterialTheme.colorScheme.tertiary
    // A suggested card gets a 2dp accent border; every other card gets a 1dp outlineVariant
    // border.
    val border = if (suggested) BorderStroke(2.dp, accent) else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    // The automation id is built from the enum name, so CountMode.Now gives "modeNow", and
    // renaming an enum entry changes the test id.
    Surface(
        shape = CARD_SHAPE,
        color = MaterialTheme.colorScheme.surface,
        border = border,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(CARD_SHAPE)
                .clickable(role = Role.Button, onClick = onClick)
                .automationId("mode${mode.name}"),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The chip is shown only on the suggested card and sits above the icon row.
            if (suggested) {
                Surface(shape = CircleShape, color = accent) {
                    Text(
                        stringResource(R.string.start_suggested_chip),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onTertiary,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                ) {
                    // A 44dp tile with a centred 24dp icon, drawn on tertiaryContainer.
                    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                        Icon(icon, null, Modifier.size(24.dp), tint = accent)
                    }
                }
                // Weighted so that the title and tag wrap before they push the trailing arrow off
                // the card.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(
                        tag,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The recent-sale warning, only on cards that are given one.
            warning?.let { SaleWarning(it, Modifier.automationId("mode${mode.name}SaleWarning")) }
            // The timeline is always the last element, below any warning, and is drawn with the
            // shape passed for this mode.
            CountTimeline(shape)
        }
    }
}
