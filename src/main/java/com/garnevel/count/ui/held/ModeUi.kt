/*
 * Formats dates, times, day lists and remaining durations for the current locale, and draws two
 * pieces of UI: a timeline that places a count dot and a close bar on a rail, and a top bar with a
 * back button. Every formatter gets its locale from appLocale, so its output follows the
 * configuration's first locale and updates when that configuration changes. CountTimeline draws on
 * a Canvas through the private DrawScope helpers. It paints in a fixed order so that later shapes
 * cover earlier ones, then lays out a label row whose weights line up with the drawn positions.
 * dayListParts takes its locale as a parameter and does not use Compose, and formatDayList only
 * adds the joining string resource.
 */
package com.garnevel.count.ui.held

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.count.R
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun appLocale(): Locale = LocalConfiguration.current.locales[0]
    ?: Locale.getDefault()

@Composable
internal fun formatDay(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", appLocale()))

@Composable
internal fun formatShortDay(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("EEE d MMM", appLocale()))

/**
 * Formats days as a comma-joined list with a final "and" (e.g. "11, 12 and 13 Jun");
 * a day in the same month as the next one shows only its day number.
 */
@Composable
internal fun formatDayList(days: List<LocalDate>): String {
    // An empty input gives no parts, so the when returns an empty string. A single day is returned
    // without going through the joining resource.
    val parts = dayListParts(days, appLocale())
    return when (parts.size) {
        0 -> ""
        1 -> parts[0]
        else -> stringResource(
            R.string.day_list_and,
            parts.dropLast(1).joinToString(", "),
            parts.last(),
        )
    }
}

/** Pure compaction of [days] into sorted, distinct per-item strings (no separators). */
internal fun dayListParts(days: List<LocalDate>, locale: Locale): List<String> {
    // Removes duplicates before sorting, so repeated dates produce one entry each.
    val sorted = days.distinct().sorted()
    val monthFmt = DateTimeFormatter.ofPattern("d MMM", locale)
    return sorted.mapIndexed { i, date ->
        val next = sorted.getOrNull(i + 1)
        // Year and month must both match. For example, 31 Dec 2024 followed by 1 Jan 2025 gives
        // "31 Dec" and "1 Jan", and June of two different years keeps the month on both entries.
        val sameMonthAsNext = next != null &&
            next.year == date.year &&
            next.month == date.month
        // Only the last day of each run within a month carries the month name. For example, [13
        // Jun, 11 Jun, 12 Jun, 11 Jun] becomes "11", "12", "13 Jun".
        if (sameMonthAsNext) date.dayOfMonth.toString() else date.format(monthFmt)
    }
}

@Composable
internal fun formatTime(at: OffsetDateTime): String =
    at.format(DateTimeFormatter.ofPattern("h:mm a", appLocale()))

@Composable
internal fun formatRemaining(remaining: Duration): String {
    // Clamps negative durations to zero, so an overdue value shows as zero hours and zero minutes.
    val d = if (remaining.isNegative) Duration.ZERO else remaining
    // Each unit is truncated, not rounded. For example, 1 day 5 h 30 m passes 1 and 29 % 24 = 5,
    // which drops the minutes. An input of 2 h 45 m goes to the hours branch as 2 and 45, and
    // seconds are never shown.
    return if (d.toDays() >= 1) {
        stringResource(R.string.held_duration_days, d.toDays().toInt(), (d.toHours() % 24).toInt())
    } else {
        stringResource(
            R.string.held_duration_hours,
            d.toHours().toInt(),
            (d.toMinutes() % 60).toInt(),
        )
    }
}

/**
 * Horizontal rail with the count dot and the close bar; for Forward and Back a shaded
 * band and an arrow run between them. An optional [gapLabel] sits above, labels below.
 */
@Composable
internal fun CountTimeline(
    shape: TimelineShape,
    modifier: Modifier = Modifier,
    gapLabel: String? = null,
) {
    // Theme colours are read here, in composable scope, because the Canvas draw lambda cannot read
    // MaterialTheme.
    val rule = MaterialTheme.colorScheme.outlineVariant
    val gold = MaterialTheme.colorScheme.tertiary
    val goldBg = MaterialTheme.colorScheme.tertiaryContainer
    val ink = MaterialTheme.colorScheme.onSurface
    val paper = MaterialTheme.colorScheme.surface

    Column(modifier) {
        if (gapLabel != null) {
            Text(
                gapLabel,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                textAlign = TextAlign.Center,
            )
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
        ) {
            // The rail runs through the vertical centre of the 28 dp canvas, at 14 dp.
            val closeY = size.height / 2f
            // Despite their names, countY and openY are horizontal positions, at 20 % and 80 % of
            // the width. The label row's 0.4 / 0.2 / 0.4 weights centre its outer labels on these
            // same fractions.
            val countY = size.width * 0.20f
            val openY = size.width * 0.80f
            val rail = 2.dp.toPx()

            // Drawn first so that the band, arrow, bar and dot all paint over the rail. It is
            // inset 4 dp from each edge, which leaves room for the round caps.
            drawLine(
                rule, start = Offset(4.dp.toPx(), closeY),
                end = Offset(size.width - 4.dp.toPx(), closeY), strokeWidth = rail,
                cap = StrokeCap.Round,
            )
            when (shape) {
                TimelineShape.Same -> {
                    closeBar(gold, size.width / 2f, closeY)     // vertical tick on the rail
                    countDot(ink, paper, size.width / 2f, closeY)
                }
                TimelineShape.Forward -> {
                    // The band is 12 dp tall, starting 6 dp above the rail, so it is centred on
                    // it. A 6 dp corner radius gives it fully rounded ends between the two marks.
                    drawRoundRect(
                        goldBg, topLeft = Offset(countY, closeY - 6.dp.toPx()),
                        size = Size(openY - countY, 12.dp.toPx()),
                        cornerRadius = CornerRadius(6.dp.toPx()),
                    )
                    // The arrow runs left to right and stops short of each mark, 12 dp after the
                    // dot and 10 dp before the bar, so the head stays clear of the bar.
                    arrow(gold, countY + 12.dp.toPx(), openY - 10.dp.toPx(), closeY)
                    closeBar(gold, openY, closeY)
                    // Drawn after the band and arrow so that its surface-coloured ring masks
                    // whatever lies beneath the dot.
                    countDot(ink, paper, countY, closeY)
                }
                TimelineShape.Back -> {
                    drawRoundRect(
                        goldBg, topLeft = Offset(countY, closeY - 6.dp.toPx()),
                        size = Size(openY - countY, 12.dp.toPx()),
                        cornerRadius = CornerRadius(6.dp.toPx()),
                    )
                    // This mirrors Forward: the arrow points right to left, the bar sits at the
                    // left position and the dot at the right.
                    arrow(gold, openY - 12.dp.toPx(), countY + 10.dp.toPx(), closeY)
                    closeBar(gold, countY, closeY)
                    countDot(ink, paper, openY, closeY)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            val countLabel = stringResource(R.string.timeline_count)
            val closeLabel = stringResource(R.string.timeline_close)
            when (shape) {
                TimelineShape.Same -> {
                    TimelineLabel(stringResource(R.string.timeline_same), Modifier.weight(1f))
                }
                TimelineShape.Forward -> {
                    // A 0.4 segment has its centre at 0.2 of the width, and the right segment has
                    // its centre at 0.6 + 0.2 = 0.8, matching where the dot and bar are drawn.
                    TimelineLabel(countLabel, Modifier.weight(0.4f))
                    Box(Modifier.weight(0.2f))   // empty middle segment
                    TimelineLabel(closeLabel, Modifier.weight(0.4f))
                }
                TimelineShape.Back -> {
                    TimelineLabel(closeLabel, Modifier.weight(0.4f))
                    Box(Modifier.weight(0.2f))
                    TimelineLabel(countLabel, Modifier.weight(0.4f))
                }
            }
        }
    }
}

@Composable
private fun TimelineLabel(text: String, modifier: Modifier) {
    // Limited to one line with an ellipsis so that a long translation cannot push the row taller
    // than its neighbours.
    Text(
        text,
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Vertical bar centred on ([x], [y]). */
private fun DrawScope.closeBar(color: Color, x: Float, y: Float) {
    // Spans 11 dp above and below the centre, 22 dp in total, so it stands out past the 12 dp
    // band.
    drawLine(
        color, start = Offset(x, y - 11.dp.toPx()), end = Offset(x, y + 11.dp.toPx()),
        strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round,
    )
}

/** Filled dot with a surrounding ring. */
private fun DrawScope.countDot(color: Color, ring: Color, x: Float, y: Float) {
    // The larger circle is drawn first in the ring colour, and the 6 dp dot drawn on top leaves a
    // 2 dp ring around it.
    drawCircle(ring, radius = 8.dp.toPx(), center = Offset(x, y))
    drawCircle(color, radius = 6.dp.toPx(), center = Offset(x, y))
}

/** Horizontal line from [from] to [to] with an open arrow head at [to]. */
private fun DrawScope.arrow(color: Color, from: Float, to: Float, y: Float) {
    val rail = 2.dp.toPx()
    drawLine(
        color, start = Offset(from, y), end = Offset(to, y),
        strokeWidth = rail, cap = StrokeCap.Round,
    )
    // dir points back from the head. For example, from = 100 and to = 200 gives dir = -1, so tip
    // sits 5 dp left of to and the chevron opens leftward, pointing right.
    val dir = if (to > from) -1f else 1f
    val tip = to + dir * 5.dp.toPx()
    // An open chevron, not a filled triangle, stroked at the rail width so it matches the shaft.
    val head = Path().apply {
        moveTo(tip, y - 5.dp.toPx())
        lineTo(to, y)
        lineTo(tip, y + 5.dp.toPx())
    }
    drawPath(head, color, style = Stroke(width = rail, cap = StrokeCap.Round))
}

/** Top bar with a back button, a title and an optional subtitle. */
@Composable
internal fun BackTopBar(title: String, subtitle: String, onBack: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                IconButton(onClick = onBack) {
                    // The auto-mirrored icon flips to point right in right-to-left layouts.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle counts as absent when it is blank, so a whitespace-only
                    // subtitle adds no empty second line.
                    if (subtitle.isNotBlank()) {
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
