/*
 * Shared Compose pieces for sign-up screens: pill buttons, selectable tiles, a hint toggle with
 * its expandable text, and a clock that drives the button glow. Every composable here reads its
 * colours from LocalSignUpKitPalette, so a palette must be provided above them or the first read
 * throws. rememberReducedMotion feeds rememberArtClock, whose elapsed-millisecond value SuButton
 * reads while drawing its glow. HintToggle and HintText take the same open flag, which the caller
 * owns and flips in onToggle. Modifier.tag gives tests a stable id on the toggle.
 */
package com.garnevel.core.signupkit.ui

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.signupkit.R

/**
 * The default lambda throws, so there is no fallback palette: a screen or preview that forgets to
 * provide one fails on the first read. A static local makes any change of value recompose the
 * whole provided subtree, which suits a palette that is set once.
 */
val LocalSignUpKitPalette = staticCompositionLocalOf<SignUpKitPalette> {
    error("Provide a sign-up kit palette")
}

/**
 * True only when the system animator duration scale is exactly 0; a missing setting reads as 1f
 * and any exception reads as false, so the default is full motion.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // Keyed on context only, so a change to the setting while this composition stays alive is not
    // seen until the context changes.
    return remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

/**
 * Fixed time shown in previews; with a 2000 ms glow cycle it lands at phase 0.3, so the glow is
 * visible mid-breath.
 */
const val PREVIEW_MS = 2_600L

/** -1 means reduced motion; previews render at a fixed time. */
@Composable
fun rememberArtClock(): State<Long> {
    val reducedMotion = rememberReducedMotion()
    val preview = LocalInspectionMode.current
    // Unkeyed remember fixes the mode from the first composition; a later change in reduced motion
    // or inspection mode does not reset the value.
    val clock = remember {
        mutableLongStateOf(
            when {
                reducedMotion -> -1L
                preview -> PREVIEW_MS
                else -> 0L
            },
        )
    }
    // The frame loop only runs for live, animated UI; in the other two modes the value stays at -1
    // or PREVIEW_MS forever.
    if (!reducedMotion && !preview) LaunchedEffect(Unit) {
        // Time is measured from the first frame.
        val start = withInfiniteAnimationFrameMillis { it }
        // Runs until the effect leaves composition, which cancels the coroutine; each frame writes
        // one new value.
        while (true) {
            withInfiniteAnimationFrameMillis { frame -> clock.longValue = frame - start }
        }
    }
    return clock
}

@Composable
fun SuButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: SuButtonKind = SuButtonKind.Primary,
    busy: Boolean = false,
    glow: Boolean = false,
    height: Dp = 56.dp,
) {
    val palette = LocalSignUpKitPalette.current
    val shape = RoundedCornerShape(999.dp)
    val containerColor = when (kind) {
        SuButtonKind.Primary -> palette.primary
        SuButtonKind.Khai -> palette.accent
        SuButtonKind.Line -> Color.White
        SuButtonKind.Quiet -> Color.Transparent
    }
    val contentColor = when (kind) {
        SuButtonKind.Primary, SuButtonKind.Khai -> Color.White
        else -> palette.primaryDark
    }
    val buttonHeight = if (kind == SuButtonKind.Quiet) 46.dp else height
    // The clock state is passed into drawBehind and read there, so each frame only redraws the
    // glow instead of recomposing the button.
    val clock = rememberArtClock()
    // Glow is drawn only for the Khai kind; glow=true on any other kind is ignored.
    val glowModifier = if (glow && kind == SuButtonKind.Khai) {
        Modifier.drawBehind {
            val time = clock.value
            // A -1 clock (reduced motion) skips drawing, so the glow is simply absent.
            if (time >= 0L) {
                // Phase runs from 0 to 1 over each 2000 ms. Breath grows linearly to 1 in the
                // first half, then holds, while alpha fades all cycle. At 2600 ms: phase 0.3,
                // breath 0.6, radius 7.2 dp, alpha 0.315.
                val phase = (time % 2_000L).toFloat() / 2_000f
                val breath = if (phase < 0.5f) phase * 2f else 1f
                val radiusPx = 12.dp.toPx() * breath
                drawRoundRect(
                    color = palette.accent.copy(alpha = 0.45f * (1f - phase)),
                    topLeft = Offset(-radiusPx, -radiusPx),
                    size = Size(size.width + radiusPx * 2, size.height + radiusPx * 2),
                    cornerRadius = CornerRadius(size.height / 2f + radiusPx),
                )
            }
        }
    } else {
        Modifier
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(glowModifier)
            .height(buttonHeight)
            .clip(shape)
            .background(containerColor)
            .then(if (kind == SuButtonKind.Line) Modifier.border(2.dp, palette.light2, shape) else Modifier)
            .clickable(enabled = !busy, onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = contentColor,
                    strokeWidth = 2.5.dp,
                )
            }
            Text(
                text = text,
                color = contentColor,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = if (kind == SuButtonKind.Quiet || height < 52.dp) SignUpType.quiet else SignUpType.pillButton,
            )
        }
    }
}

@Composable
fun SuTile(
    label: String,
    picked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 104.dp,
    sub: String? = null,
    labelStyle: TextStyle = SignUpType.chip.copy(fontSize = 13.sp),
    showTick: Boolean = true,
    art: @Composable () -> Unit,
) {
    val palette = LocalSignUpKitPalette.current
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier = modifier
            .height(height)
            .shadow(
                elevation = 3.dp,
                shape = shape,
                ambientColor = Color(0x10141A24),
                spotColor = Color(0x14141A24),
            )
            .clip(shape)
            .background(Color.White)
            .border(2.dp, if (picked) palette.primary else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .semantics {
                // Selection is exposed to accessibility here, which is why the tick icon below has
                // no description.
                selected = picked
                role = Role.Button
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        ) {
            art()
            Text(
                text = label,
                color = palette.ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = labelStyle,
            )
            if (sub != null) {
                Text(
                    text = sub,
                    color = palette.muted,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = SignUpType.rowSub.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
        // showTick=false hides the badge even when picked, leaving the primary border as the only
        // cue.
        if (picked && showTick) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(palette.primary),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

@Composable
fun SignUpButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    enabled: Boolean = true,
    busy: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
) {
    val palette = LocalSignUpKitPalette.current
    val container = when (kind) {
        ButtonKind.Primary -> palette.primary
        ButtonKind.Khai -> palette.accent
        ButtonKind.Outline -> Color.White
        ButtonKind.Quiet -> Color.Transparent
    }
    val content = when (kind) {
        ButtonKind.Primary, ButtonKind.Khai -> Color.White
        ButtonKind.Outline -> palette.ink
        ButtonKind.Quiet -> palette.primaryDark
    }
    val minHeight = if (kind == ButtonKind.Quiet) 46.dp else 52.dp
    val pillShape = RoundedCornerShape(999.dp)

    // Busy also disables the Surface, so a pending action cannot be triggered twice.
    Surface(
        onClick = onClick,
        enabled = enabled && !busy,
        modifier = modifier.fillMaxWidth().heightIn(min = minHeight),
        color = if (enabled || kind == ButtonKind.Quiet) container else container.copy(alpha = 0.45f),
        shape = pillShape,
        border = if (kind == ButtonKind.Outline) BorderStroke(2.dp, palette.ink) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner replaces the leading slot rather than adding to it, so at most one item
            // sits before the text.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.5.dp,
                    color = content,
                )
                Spacer(modifier = Modifier.width(10.dp))
            } else if (leading != null) {
                leading()
                Spacer(modifier = Modifier.width(8.dp))
            }

            Text(
                text = text,
                textAlign = TextAlign.Center,
                style = SignUpType.button,
                color = content,
            )
        }
    }
}

@Composable
fun Tile(
    label: String,
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    height: Dp = 96.dp,
    art: @Composable () -> Unit,
) {
    val palette = LocalSignUpKitPalette.current
    val shape = RoundedCornerShape(18.dp)
    // Background and border come before padding, so they fill the whole tile, and the click area
    // covers the padding too.
    val base = modifier
        .height(height)
        .clip(shape)
        .background(if (selected) palette.picked else Color.White)
        .border(2.dp, if (selected) palette.primary else Color(0x0F141A24), shape)
        .then(
            if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        )
        .padding(horizontal = 6.dp, vertical = 10.dp)
        .semantics { this.selected = selected }

    Column(
        modifier = base,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
    ) {
        art()
        Text(
            text = label,
            color = palette.ink,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = SignUpType.body.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
        )
    }
}

@Composable
fun HintToggle(
    open: Boolean,
    onToggle: () -> Unit,
    tag: String,
) {
    val palette = LocalSignUpKitPalette.current
    val helpText = stringResource(R.string.signupkit_more)
    val toggleSize = 28.dp
    // Fixed 28 dp circle whose fill and text colour invert when open, mirroring HintText's
    // visibility.
    Box(
        modifier = Modifier
            .size(toggleSize)
            .clip(CircleShape)
            .background(if (open) palette.primary else Color.White)
            .border(1.5.dp, palette.line, CircleShape)
            .clickable(onClick = onToggle)
            .semantics {
                // The spoken description comes from the signupkit_more string rather than the
                // visible signupkit_hint glyph.
                contentDescription = helpText
                role = Role.Button
            }
            .tag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.signupkit_hint),
            color = if (open) Color.White else palette.ink2,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun HintText(
    open: Boolean,
    text: String,
) {
    val palette = LocalSignUpKitPalette.current
    // Uses AnimatedVisibility's default enter and exit, so the box fades and resizes in and out
    // rather than appearing at once.
    AnimatedVisibility(visible = open) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, palette.line, RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = text,
                color = palette.ink2,
                style = SignUpType.small.copy(fontSize = 13.sp, lineHeight = 18.sp),
            )
        }
    }
}

/**
 * testTagsAsResourceId lets UI Automator find the node by the test tag as a resource id, not just
 * Compose tests.
 */
fun Modifier.tag(id: String): Modifier =
    this.semantics { testTagsAsResourceId = true }
        .testTag(id)
