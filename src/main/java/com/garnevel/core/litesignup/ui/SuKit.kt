package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpStep
import com.garnevel.core.liteonline.delivery.DeliveryFormat
import com.garnevel.core.liteonline.delivery.DeliveryPricingView
import com.garnevel.core.liteui.LiteType
import com.garnevel.core.signupkit.ui.SignUpType
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

// ── The sign-up kit: one screen frame (back, stage bar, title, error, a sticky
// button area) and the cards, rows, toggles, tags and chips the steps are
// built from. Colours come from LocalSignUpPalette and LiteType. ─────────────

/** The flow's own back action, used by step screens that are given none. */
val LocalFlowBack = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Where a tap on a finished stage of the stage bar goes; gets the stage's index. */
val LocalStageBack = staticCompositionLocalOf<(Int) -> Unit> { {} }

/**
 * The stage bar for [step]: sign-up (0), counter (1) and online (2); a stage is 1 while under
 * way and 2 once done. Null for the welcome, which shows no bar.
 */
fun stagesOf(step: SignUpStep): Stages? = when {
    step == SignUpStep.Welcome -> null
    step <= SignUpStep.Owner -> Stages(1, 0, 0)
    step <= SignUpStep.Review -> Stages(2, 1, 0)
    step <= SignUpStep.Live -> Stages(2, 2, 1)
    else -> Stages(2, 2, 2)
}

/** Where [this] step stands among the steps a [kind] goes through, as (done, total). */
fun SignUpStep.progressOf(kind: LiteKind): Pair<Int, Int> {
    val steps = SignUpStep.entries.filter { it != SignUpStep.NoCredit && (kind.isFnb || it != SignUpStep.Serve) }
    return (steps.indexOf(this).coerceAtLeast(0) + 1) to steps.size
}

/** A plural resource with [count] as its number. */
@Composable
fun pluralText(id: Int, count: Int): String = pluralStringResource(id, count, count)

/**
 * One sign-up step: back circle, stage bar, the [title] with its [subtitle], any problem in
 * [errorText], the step's [content], and the [primary] buttons pinned at the bottom.
 */
@Composable
fun SuScreen(
    onBack: (() -> Unit)?,
    stages: Stages?,
    title: String,
    subtitle: String? = null,
    headExtra: (@Composable () -> Unit)? = null,
    errorText: String? = null,
    primary: @Composable ColumnScope.() -> Unit = `ComposableSingletons$SuKitKt`.emptyColumnContent,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalSignUpPalette.current
    StepScreen(
        onBack = onBack,
        trailing = { headExtra?.invoke() },
        footer = primary,
    ) {
        stages?.let { StageBar(it) }
        Text(title, Modifier.tag("signupTitle"), color = p.ink, style = SignUpType.title)
        subtitle?.let { Text(it, color = p.ink2, style = SignUpType.body) }
        errorText?.let { ErrorBanner(it) }
        content()
    }
}

/** White rounded card; its children stack top to bottom. */
@Composable
fun SuCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalSignUpPalette.current
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(1.dp, p.edge, RoundedCornerShape(18.dp))
            .padding(contentPadding),
        content = content,
    )
}

/** The hairline between two rows of a card. */
@Composable
fun SuDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(LiteType.rowLine))
}

/**
 * One row of a card: an [icon], the title over its subtitle, an optional [note] under them, and
 * [trailing] content at the end. With [onClick] the row is tappable.
 */
@Composable
fun SuRow(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    subtitleColor: Color? = null,
    icon: (@Composable () -> Unit)? = null,
    note: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val p = LocalSignUpPalette.current
    Column(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.invoke()
            Column(Modifier.weight(1f)) {
                Text(title, color = p.ink, style = LiteType.rowTitle)
                subtitle?.let { Text(it, color = subtitleColor ?: LiteType.muted, style = LiteType.rowSub) }
            }
            trailing?.invoke(this)
        }
        note?.invoke()
    }
}

/** The on/off switch; [onCheckedChange] gets the value asked for. */
@Composable
fun SuToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    val p = LocalSignUpPalette.current
    Box(
        modifier
            .size(52.dp, 32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (checked) p.primary else LiteType.off)
            .clickable { onCheckedChange(!checked) }
            .semantics {
                contentDescription = label
                role = Role.Switch
                toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
            },
    ) {
        Box(
            Modifier
                .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(4.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/** A small coloured label pill. */
@Composable
fun SuTag(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = fg, maxLines = 1, style = LiteType.tag) }
}

/** A choice pill: tinted with the primary line when [on]. */
@Composable
fun SuChip(
    text: String,
    on: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 44.dp,
) {
    val p = LocalSignUpPalette.current
    Box(
        modifier
            .heightIn(min = height)
            .clip(RoundedCornerShape(22.dp))
            .background(if (on) p.light2 else Color.White)
            .border(2.dp, if (on) p.primary else p.edge, RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .semantics { selected = on }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (on) p.primaryDark else p.ink,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = LiteType.chip,
        )
    }
}

/** Cash on delivery waits for the rider approvals; this note says so under the row. */
@Composable
fun DropshipApprovalsNote(tag: String) {
    Text(
        stringResource(R.string.lsu_cod_after_signup),
        Modifier.padding(top = 4.dp).tag(tag),
        color = LiteType.warnInk,
        style = LiteType.rowSub,
    )
}

/** The delivery set-up in one line: how far, and what the first km costs. */
@Composable
fun deliverySummaryText(view: DeliveryPricingView): String =
    stringResource(R.string.lsu_up_to_km) + " ${view.maxKm} km · " +
        DeliveryFormat.money(view.fee.baseFee, view.currency)
