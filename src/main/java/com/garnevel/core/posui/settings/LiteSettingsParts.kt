/*
 * Shared building blocks for the settings screens: fixed section tones and status colors, cards,
 * dividers, list rows, selectable option cards, a paper-roll picker card and a hold-to-confirm
 * button. The pieces build on one another: MenuRow and ChoiceCard put an IconTile beside their
 * text, ChoiceCard wraps its content in SelectableCard, and PaperCard uses the same selected fill
 * and stroke rules as SelectableCard. Selection is never stored here; callers pass selected and
 * onClick, so each card only shows the state it is given. HoldToConfirmButton is the only part
 * that holds state of its own: a latch and an animated 0..1 progress driven by a press gesture.
 */
package com.garnevel.core.posui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.LocalMoneyKeypadRenderer
import com.garnevel.core.designsystem.theme.tileHairline
import com.garnevel.core.model.PaperSize
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.printing.paperSizeLabel

import kotlinx.coroutines.launch

// Section tones and status colors used by the settings screens.
public val LanguageTone: Tone = Tone(background = Color(0xFFE6EEF9), content = Color(0xFF1D5FB0))
public val ItemsTone: Tone = Tone(background = Color(0xFFFFF1DC), content = Color(0xFF8A5100))
public val BackOfficeTone: Tone = Tone(background = Color(0xFFEFE8F8), content = Color(0xFF6B3FA0))
public val KitchenTone: Tone = Tone(background = Color(0xFFFDE8E1), content = Color(0xFFA63A12))
public val DisplayTone: Tone = Tone(background = Color(0xFFE3F3F1), content = Color(0xFF0D5E58))
public val NeutralTone: Tone = Tone(background = Color(0xFFEEF2F0), content = Color(0xFF4A5A52))
public val ErrorInk: Color = Color(0xFFB42318)
public val ErrorContainer: Color = Color(0xFFFDECEC)
public val DangerBorder: Color = Color(0xFFF1C4C4)
public val WarnBorder: Color = Color(0xFFF3D9A8)
public val WarnIcon: Color = Color(0xFFB45309)
/**
 * HoldFill is used only by the sweep bar inside HoldToConfirmButton, and RingGrey only by
 * EmptyMark.
 */
private val HoldFill = Color(0xFFFAD4D4)
private val RingGrey = Color(0xFF8A9A92)

// The brand tone, taken from the active color scheme.
@Composable
public fun primaryTone(): Tone = Tone(
    background = MaterialTheme.colorScheme.primaryContainer,
    content = MaterialTheme.colorScheme.primary,
)

// Ink for content on a brand-color container.
@Composable
public fun brandInk(): Color = MaterialTheme.colorScheme.onPrimaryContainer

// Selected-tile wash: the primary color at 6% over the surface.
@Composable
private fun selectedFill(): Color =
    MaterialTheme.colorScheme.primary.copy(alpha = 0.06f).compositeOver(MaterialTheme.colorScheme.surface)

/**
 * A surface-colored rounded card that stacks its content in a padded column;
 * zero padding also removes the spacing between children.
 */
@Composable
public fun SettingsCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so every card spans its parent's width
    // on top of whatever the caller set.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        // The padding sits inside the Surface, so the shape and shadow stay at the outer edge.
        // With the default 16 dp, children are 14 dp apart; with padding 0, as for a grouped card
        // of rows and dividers, the children stack flush.
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(if (padding == 0.dp) 0.dp else 14.dp),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/** A full hairline rule between rows of a grouped card. */
@Composable
public fun CardDivider() {
    HorizontalDivider(color = tileHairline)
}

/** A hairline rule inset from the start so it lines up with the row text. */
@Composable
public fun MenuDivider() {
    // The 74 dp inset is 16 dp of MenuRow start padding plus the 44 dp IconTile plus the 14 dp row
    // gap, so the rule starts where the title text begins.
    HorizontalDivider(modifier = Modifier.padding(start = 74.dp), color = tileHairline)
}

/** A tinted rounded square with a glyph in the tone's content color. */
@Composable
public fun IconTile(
    icon: ImageVector,
    tone: Tone,
    size: Dp = 44.dp,
    iconSize: Dp = 24.dp,
) {
    // When a money keypad renderer is provided, use the brand color instead of the per-section tone.
    val tone = if (LocalMoneyKeypadRenderer.current != null) primaryTone() else tone
    // A non-null renderer replaces the tone passed in, so every caller, including ChoiceCard's
    // selected and unselected tones, gets the primary tone while that renderer is present.
    Box(
        modifier = Modifier
            .size(size)
            .background(tone.background, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tone.content,
        )
    }
}

/** The muted end-of-row chevron used by navigable rows. */
@Composable
public fun Chevron() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A navigable list row: tone tile, title, caption, optional badge and a chevron. */
@Composable
public fun MenuRow(
    icon: ImageVector,
    tone: Tone,
    title: String,
    subtitle: String,
    testTag: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    badge: String? = null,
) {
    // When enabled is false, Surface ignores clicks and the row is dimmed to 45%. The alpha and
    // automationId apply to the whole row, badge and chevron included.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .automationId(testTag),
        enabled = enabled,
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 68.dp)
                .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            IconTile(icon, tone)
            // weight(1f) takes all the width left after the tile, badge and chevron, so long
            // titles wrap instead of pushing the trailing items off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Optional badge pill in the primary color.
            badge?.let {
                // A null badge draws nothing. An empty string still draws a small pill, because
                // only null is skipped.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Chevron()
        }
    }
}

/** A status/preview line: tinted icon + text. */
@Composable
public fun StatusLine(
    icon: ImageVector,
    iconTint: Color,
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    bold: Boolean = false,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon is fixed at 22 dp whatever the text style, and has no content description, so
        // only the text is read out.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = iconTint)
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (bold) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

/**
 * Draws a numbered step heading: the number goes into a 26 dp primary circle and the title sits 10
 * dp to its right. The number is printed with toString, so 12 shows as "12" in the same 26 dp
 * circle.
 */
@Composable
public fun StepHeader(number: Int, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * A selectable row card: minimum height via heightIn, tonal selected fill or plain surface,
 * a 2 dp primary stroke when chosen and a hairline stroke otherwise, on a tappable surface.
 */
@Composable
public fun SelectableCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // A selected card gets the 6% primary wash from selectedFill and a 2 dp primary border.
    // Otherwise it gets the plain surface and a 1 dp hairline border.
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    val fillColor = if (selected) selectedFill() else colors.surface
    val stroke = if (selected) BorderStroke(2.dp, colors.primary) else BorderStroke(1.dp, tileHairline)
    // A disabled card fades to 50%, slightly less than MenuRow's 45%, and Surface drops its
    // clicks.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.5f),
        enabled = enabled,
        shape = shape,
        color = fillColor,
        border = stroke,
    ) {
        // The 72 dp minimum height keeps cards with short content the same size. Taller content
        // grows the card.
        Row(
            modifier = Modifier
                .heightIn(min = 72.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) { content() }
    }
}

/** The trailing check mark of a selected row. */
@Composable
public fun SelectedMark() {
    Icon(
        imageVector = Icons.Filled.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(26.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}

/** The muted hollow ring marking an unselected row. */
@Composable
private fun EmptyMark() {
    // The 24 dp ring is 2 dp smaller than SelectedMark's 26 dp check, so a row can shift slightly
    // when its selection changes.
    Box(
        modifier = Modifier
            .size(24.dp)
            .border(2.dp, RingGrey, CircleShape),
    )
}

/**
 * A selectable option row: SelectableCard with a tinted IconTile, title, caption,
 * and a check mark or empty ring.
 */
@Composable
public fun ChoiceCard(
    icon: ImageVector,
    tone: Tone,
    title: String,
    subtitle: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    SelectableCard(
        selected = selected,
        onClick = onClick,
        modifier = Modifier.automationId(testTag),
        enabled = enabled,
    ) {
        // A selected choice asks for the primary tone. IconTile can still override either tone
        // with the primary tone when a keypad renderer is present.
        IconTile(icon = icon, tone = if (selected) primaryTone() else tone)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Exactly one trailing mark is drawn: the filled check when selected, the hollow ring
        // otherwise.
        if (selected) SelectedMark() else EmptyMark()
    }
}

/**
 * A paper-size choice card with a Canvas roll glyph whose width is
 * proportional to [rollFraction].
 */
@Composable
public fun PaperCard(
    size: PaperSize,
    caption: String,
    rollFraction: Float,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    // Selection picks four colors together: the accent for outlines and ticks, the paper color for
    // the roll's end oval, the card fill, and the border. The fill and border follow the same
    // rules as SelectableCard.
    val accentColor = if (selected) colors.primary else colors.onSurfaceVariant
    val paperColor = if (selected) colors.primaryContainer else NeutralTone.background
    val fillColor = if (selected) selectedFill() else colors.surface
    val stroke = if (selected) BorderStroke(2.dp, colors.primary) else BorderStroke(1.dp, tileHairline)
    // Unlike SelectableCard, this Surface adds no fillMaxWidth and takes no enabled flag. Its
    // width comes from the caller's modifier, and it is always clickable.
    Surface(onClick = onClick, modifier = modifier, shape = shape, color = fillColor, border = stroke) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 136.dp)
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        ) {
            // Inside the Canvas, this.size is the drawing area. The bare name size would mean the
            // PaperSize parameter, which the label below uses.
            Canvas(modifier = Modifier.size(56.dp)) {
                val stroke = 2.dp.toPx()
                // The roll is centered horizontally and scaled by rollFraction. For the 56 dp
                // canvas and a fraction of 0.5, the roll is 28 dp wide with its left edge at 14
                // dp. It starts 4.48 dp down (8%) and is 31.36 dp tall (56%).
                val rollWidth = this.size.width * rollFraction
                val rollLeft = (this.size.width - rollWidth) / 2f
                val rollTop = this.size.height * 0.08f
                val rollHeight = this.size.height * 0.56f
                // The white fill is drawn first and the outline second, on the same rectangle, so
                // the stroke stays visible on top of the fill.
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(rollLeft, rollTop),
                    size = Size(rollWidth, rollHeight),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                )
                drawRoundRect(
                    color = accentColor,
                    topLeft = Offset(rollLeft, rollTop),
                    size = Size(rollWidth, rollHeight),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = stroke),
                )
                // The end oval is 14% of the height and centered on the roll's bottom edge. With
                // the bottom at 64% of the height, the oval spans from 57% to 71%.
                val dipHeight = this.size.height * 0.14f
                val dipTop = rollTop + rollHeight - dipHeight / 2f
                // The filled oval covers the lower part of the roll outline, and its own outline
                // is then drawn over it. This order gives the roll its rounded end.
                drawOval(
                    color = paperColor,
                    topLeft = Offset(rollLeft, dipTop),
                    size = Size(rollWidth, dipHeight),
                )
                drawOval(
                    color = accentColor,
                    topLeft = Offset(rollLeft, dipTop),
                    size = Size(rollWidth, dipHeight),
                    style = Stroke(width = stroke),
                )
                // A measuring line at 90% of the height spans exactly the roll width. It has 4 dp
                // ticks above and below at both ends, so its length changes with rollFraction just
                // as the roll does.
                val measureY = this.size.height * 0.9f
                val tick = 4.dp.toPx()
                drawLine(
                    color = accentColor,
                    start = Offset(rollLeft, measureY),
                    end = Offset(rollLeft + rollWidth, measureY),
                    strokeWidth = stroke,
                )
                drawLine(accentColor, Offset(rollLeft, measureY - tick), Offset(rollLeft, measureY + tick), stroke)
                drawLine(
                    accentColor,
                    Offset(rollLeft + rollWidth, measureY - tick),
                    Offset(rollLeft + rollWidth, measureY + tick),
                    stroke,
                )
            }
            // paperSizeLabel gets the PaperSize parameter here, outside the Canvas, where size is
            // not shadowed.
            Text(
                text = paperSizeLabel(size),
                color = if (selected) colors.onPrimaryContainer else colors.onSurface,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(caption, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A read-only label/value line. */
@Composable
public fun InfoLine(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
    monospace: Boolean = false,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // When monospace is true, the value uses 13 sp in a monospace family. Otherwise it uses
        // bodyLarge's size. The explicit fontSize takes precedence over the size in style.
        Text(
            text = value,
            color = valueColor,
            fontSize = if (monospace) 13.sp else MaterialTheme.typography.bodyLarge.fontSize,
            fontFamily = if (monospace) FontFamily.Monospace else null,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * A destructive-action button that fires [onConfirmed] only after being held for [holdMillis]
 * (default 3s) while a sweep fills behind the label; releasing early resets the sweep.
 *
 * The button exposes Button-role semantics with a long-click action labelled [label]; invoking
 * that action through accessibility services fires [onConfirmed] directly.
 */
@Composable
public fun HoldToConfirmButton(
    label: String,
    onConfirmed: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    holdMillis: Int = 3000,
) {
    // Latches once the action has fired so the same button cannot confirm twice.
    val triggered = remember { mutableStateOf(false) }
    // Once the action has fired, the button counts as disabled both for gestures and for
    // accessibility. The caller's enabled flag alone controls the 45% dimming.
    val effectiveEnabled = enabled && !triggered.value
    // progress runs from 0 to 1 and is both the hold timer and the width fraction of the sweep bar
    // drawn behind the label.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The running hold coroutine and the semantics action read onConfirmed through this state.
    // They always call the latest lambda without restarting the gesture block.
    val currentOnConfirmed = rememberUpdatedState(onConfirmed)
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(shape)
            .border(1.5.dp, ErrorInk, shape)
            .background(MaterialTheme.colorScheme.surface)
            .alpha(if (enabled) 1f else 0.45f)
            .pointerInput(effectiveEnabled) {
                // The pointerInput block restarts whenever effectiveEnabled changes. While it is
                // false, the block returns at once and no presses are detected.
                if (!effectiveEnabled) return@pointerInput
                detectTapGestures(
                    onPress = {
                        val hold = scope.launch {
                            // The hold runs in the composition's scope, not the gesture's. The
                            // animation lasts holdMillis with linear easing. Only if it finishes
                            // does the code play the long-press haptic, set the latch, and then
                            // call onConfirmed, in that order.
                            progress.animateTo(1f, tween(durationMillis = holdMillis, easing = LinearEasing))
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            triggered.value = true
                            currentOnConfirmed.value()
                        }
                        try {
                            // tryAwaitRelease returns on release or when the gesture is cancelled,
                            // so the finally block runs in both cases.
                            tryAwaitRelease()
                        } finally {
                            // Released or interrupted before the hold completed: cancel and snap
                            // the sweep back.
                            if (hold.isActive) {
                                hold.cancel()
                                // Cancelling the hold also cancels its animateTo, so the reset to
                                // 0 runs in a fresh coroutine.
                                scope.launch { progress.snapTo(0f) }
                            }
                        }
                    },
                )
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // Marking the node disabled tells accessibility services it cannot be used,
                // whether because enabled is false or because it has already fired.
                if (!effectiveEnabled) disabled()
                // This action skips the hold entirely. When usable, it sets the latch and calls
                // onConfirmed at once. It returns effectiveEnabled as its handled result, so an
                // already-fired or disabled button reports false.
                onLongClick(label) {
                    if (effectiveEnabled) {
                        triggered.value = true
                        currentOnConfirmed.value()
                    }
                    effectiveEnabled
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The progress sweep grows behind the label as the user holds.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .fillMaxWidth(progress.value)
                .background(HoldFill),
        )
        // The label and the seconds caption are both in ErrorInk and centered over the sweep bar,
        // which grows from the start edge beneath them.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = ErrorInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The seconds count uses integer division. The default 3000 ms gives 3, 2500 ms gives
            // 2, and anything under 1000 ms gives 0. The plural form and the number shown both
            // come from that value.
            Text(
                text = pluralStringResource(
                    id = R.plurals.lite_settings_hold_seconds,
                    count = holdMillis / 1000,
                    holdMillis / 1000,
                ),
                color = ErrorInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
