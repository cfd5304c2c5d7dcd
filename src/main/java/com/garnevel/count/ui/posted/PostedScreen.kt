/*
 * Renders the confirmation shown after a count is posted, driven by the view model's state flow.
 * Nothing is drawn until that state carries a scope; from then on each new state recomposes the
 * card, the note and the totals. The totals' sending flag is the single switch that moves the
 * title, subtitle, middle track step and To post colour between their sending and finished forms.
 * While the screen is at least started, a lifecycle-bound effect hands the view model to
 * pollPosted, so fresh totals come back through the same state flow. The private composables hold
 * no state of their own and draw only from their arguments, resources and the theme.
 */
package com.garnevel.count.ui.posted

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.garnevel.core.designsystem.components.KhaiDDock
import com.garnevel.core.designsystem.components.KhaiDOutlineButton
import com.garnevel.core.designsystem.components.KhaiDPrimaryButton
import com.garnevel.core.designsystem.theme.warnGround
import com.garnevel.core.designsystem.theme.warnInk
import com.garnevel.count.R
import com.garnevel.count.domain.PostedTotals
import com.garnevel.count.ui.automationId
import com.garnevel.count.ui.held.BackTopBar
import com.garnevel.count.ui.held.formatDayList
import com.garnevel.count.ui.held.formatShortDay

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Used for the track card only; the note and the totals cells use their own 12 dp corners.
 */
private val CARD_SHAPE = RoundedCornerShape(14.dp)

// Refresh interval for the post status while the screen is shown.
private const val POLL_MS = 5_000L

// Screens shorter than this (in dp) show the totals before the note.
private const val SHORT_SCREEN_DP = 760

/** The Post & Close confirmation. One card with the title, a subtitle and the 3-step transmission
 *  track (Counted -> Posted -> Applied), then a "not your live stock" note and the Products / Counts /
 *  To post totals. The post status is polled while the screen is started. Count more stock and Done
 *  sit in the bottom dock. */
@Composable
fun PostedScreen(
    vm: PostedViewModel,
    storeName: String,
    onCountMore: () -> Unit,
    onDone: () -> Unit,
) {
    // Collection pauses below STARTED, and every new state value recomposes the whole screen from
    // here down.
    val state by vm.state.collectAsStateWithLifecycle()
    // With no scope yet the composable returns before drawing anything, so the screen stays blank
    // until the first state with a scope arrives.
    val scope = state.scope ?: return
    val totals = state.totals
    // Only feeds the top bar heading.
    val closingDate = formatShortDay(scope.session.closingDate)

    // Poll the post status while on screen —
    // repeatOnLifecycle(STARTED) cancels the loop when the screen leaves the foreground.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the scope, so a new scope cancels the running poll and
    // starts a fresh one for it.
    LaunchedEffect(owner, scope) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The loop ends when repeatOnLifecycle cancels its block on leaving STARTED; delay
            // also throws on cancel, so no poll runs after the screen stops. The first poll comes
            // at once, so the totals show as the screen opens; each return to the foreground
            // polls again.
            pollPosted(vm)
        }
    }

    // onDone is handed to the top bar as well as to the Done button, so both lead to the same
    // callback.
    Scaffold(
        topBar = { BackTopBar(stringResource(R.string.post_close_heading, closingDate), storeName, onDone) },
        bottomBar = {
            KhaiDDock {
                // Both dock buttons share one column with a 10 dp gap; the navigation bar padding
                // keeps them above the system bar.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f).navigationBarsPadding()) {
                    KhaiDOutlineButton(
                        stringResource(R.string.posted_count_more),
                        onCountMore,
                        modifier = Modifier.fillMaxWidth().automationId("postedCountMore"),
                        leadingIcon = Icons.Filled.Add,
                    )
                    KhaiDPrimaryButton(
                        stringResource(R.string.posted_done),
                        onDone,
                        modifier = Modifier.fillMaxWidth().automationId("postedDone"),
                    )
                }
            }
        },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .automationId("postedScreen"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Surface(
                Modifier.fillMaxWidth(),
                shape = CARD_SHAPE,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // 16 dp separates the heading block from the track; the heading's own lines sit 4
                // dp apart.
                Column(Modifier.padding(horizontal = 16.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            when {
                                // Only the sending flag picks the title; any other state shows the
                                // finished wording.
                                totals.sending -> stringResource(R.string.posted_title_sending)
                                else -> stringResource(R.string.posted_title)
                            },
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.automationId("postedTitle"),
                        )
                        // toPost is both the plural count and the format argument, so with toPost
                        // = 1 the singular form is chosen and shows 1, and with 3 the plural form
                        // shows 3.
                        Text(
                            if (totals.sending) pluralStringResource(R.plurals.posted_subtitle_sending, totals.toPost, totals.toPost)
                            else stringResource(R.string.posted_subtitle),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Column {
                        // The days wording is used only when the stock take spans more than one
                        // closing day. With three dates it lists them and counts topic.products;
                        // with one date, or no stock take, it falls back to totals.products.
                        val topic = state.stockTake
                        Step(
                            StepState.Done,
                            stringResource(R.string.step_counted),
                            if (topic != null && topic.dates.size > 1) {
                                // A stock take over several days: list its closing days.
                                pluralStringResource(R.plurals.step_counted_detail_days, topic.products, topic.products, formatDayList(topic.dates))
                            } else {
                                // Here the product count comes from the totals, not from the stock
                                // take.
                                pluralStringResource(R.plurals.step_counted_detail, totals.products, totals.products)
                            },
                            railDone = true,
                        )
                        // Its rail below is drawn in the neutral outline colour rather than the
                        // done colour, because the step after it is still waiting.
                        Step(
                            if (totals.sending) StepState.Sending else StepState.Done,
                            stringResource(R.string.step_posted),
                            if (totals.sending) stringResource(R.string.total_to_post) + ": " + totals.toPost
                            else stringResource(R.string.step_posted_detail),
                            railDone = false,
                        )
                        // The Applied step is always shown as waiting on this screen, whatever the
                        // totals say.
                        Step(
                            StepState.Waiting,
                            stringResource(R.string.step_applied),
                            stringResource(R.string.step_applied_detail),
                            railDone = null, // last step - no rail below
                        )
                    }
                }
            }

            // Below a short-screen breakpoint the totals come before the note.
            if (LocalConfiguration.current.screenHeightDp < SHORT_SCREEN_DP) {
                // A screen 700 dp tall is under the 760 dp breakpoint, so its totals come first; a
                // screen exactly 760 dp tall shows the note first.
                TotalsRow(totals)
                NotStockNote()
            } else {
                NotStockNote()
                TotalsRow(totals)
            }
        }
    }
}

/** Amber note that the posted counts are not the live stock yet. */
@Composable
private fun NotStockNote() {
    // The warning tint fills the card, and its border is the warning ink at a quarter opacity.
    val warn = RoundedCornerShape(12.dp)
    Surface(
        Modifier.fillMaxWidth().automationId("postedNote"),
        shape = warn,
        color = warnGround,
        border = BorderStroke(1.dp, warnInk.copy(alpha = 0.25f)),
    ) {
        Text(
            stringResource(R.string.not_live_stock),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The three totals (Products / Counts / To post) in equal-width cells. */
@Composable
private fun TotalsRow(totals: PostedTotals) {
    // Each of the three cells takes weight 1, so they split the row's width equally after the two
    // 10 dp gaps.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Total(stringResource(R.string.total_products), totals.products.toString(), MaterialTheme.colorScheme.onSurface, Modifier.weight(1f).automationId("postedProducts"))
        Total(stringResource(R.string.total_counts), totals.counts.toString(), MaterialTheme.colorScheme.onSurface, Modifier.weight(1f).automationId("postedCounts"))
        // Only the To post figure changes colour: warning ink while sending, the primary colour
        // once sent.
        Total(stringResource(R.string.total_to_post), totals.toPost.toString(), if (totals.sending) warnInk else MaterialTheme.colorScheme.primary, Modifier.weight(1f).automationId("postedToPost"))
    }
}

/** One step of the transmission track: done = a filled disc with a check; sending = an indeterminate
 *  spinner; waiting = a dashed amber ring. [railDone] = null for the last step (no rail below);
 *  otherwise it picks the rail colour. */
@Composable
private fun Step(state: StepState, title: String, detail: String, railDone: Boolean?) {
    val done = MaterialTheme.colorScheme.primary
    // true gives the done colour, false the neutral outline colour, and null gives no rail at all.
    val rail = when (railDone) {
        true -> done
        false -> MaterialTheme.colorScheme.outlineVariant
        null -> null
    }
    // Waiting is the only state drawn in warning ink, for both the title and the detail.
    val titleInk = if (state == StepState.Waiting) warnInk else MaterialTheme.colorScheme.onSurface
    val detailInk = if (state == StepState.Waiting) warnInk else MaterialTheme.colorScheme.onSurfaceVariant
    // The minimum intrinsic height makes the row as tall as its text column. Without it,
    // fillMaxHeight on the marker column and the rail's weight would have no bounded height to
    // fill, and the rail could not stretch down to the next step.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(
            Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A fixed 28 dp slot keeps every marker in the same place, so the 24 dp spinner sits
            // centred where the 28 dp disc or ring would be.
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                when (state) {
                    StepState.Done -> Box(Modifier.size(28.dp).background(done, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onPrimary)
                    }
                    StepState.Sending -> CircularProgressIndicator(modifier = Modifier.size(24.dp), color = done, strokeWidth = 3.dp)
                    StepState.Waiting -> Canvas(Modifier.size(28.dp)) {
                        // The stroke width is worked out in pixels here because both the ring
                        // radius and the dash lengths are built from it.
                        val strokePx = 2.dp.toPx()
                        // Fills the full canvas circle, radius 14 dp, with the warning ground
                        // before the ring is drawn over it.
                        drawCircle(color = warnGround)
                        // The radius is reduced by half a stroke so the ring stays inside the
                        // canvas. With 28 dp and a 2 dp stroke the radius is 13 dp, and the stroke
                        // reaches out to exactly 14 dp. The dashes run 4 dp on and 3 dp off.
                        drawCircle(
                            color = warnInk.copy(alpha = 0.6f),
                            radius = (size.minDimension - strokePx) / 2f,
                            style = Stroke(width = strokePx, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
                        )
                    }
                }
            }
            // Rail: fills the rest of the step's height below the marker.
            rail?.let {
                // Weight 1 in the marker column gives the rail whatever height is left below the
                // 28 dp marker.
                Box(Modifier.width(2.dp).weight(1f).background(it))
            }
        }
        // The 14 dp bottom padding on every step but the last makes the gap the rail runs through;
        // the last step has no rail, so it gets no padding.
        Column(
            Modifier.weight(1f).padding(bottom = if (railDone == null) 0.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(title, color = titleInk, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(detail, color = detailInk, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A totals cell: the number over its label; the label stays on one line and ellipsizes. */
@Composable
private fun Total(label: String, value: String, ink: Color, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(12.dp)) {
            Text(value, color = ink, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Only the label is held to one line; a long value is free to wrap.
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
