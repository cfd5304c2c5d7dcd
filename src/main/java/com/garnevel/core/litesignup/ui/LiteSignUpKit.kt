package com.garnevel.core.litesignup.ui

import com.garnevel.core.liteui.LiteType
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.litesignup.R
import com.garnevel.core.signupkit.ui.ButtonKind
import com.garnevel.core.signupkit.ui.LocalSignUpKitPalette
import com.garnevel.core.signupkit.ui.RoundBack
import com.garnevel.core.signupkit.ui.SignUpKitPalette
import com.garnevel.core.signupkit.ui.SignUpStage
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.tag

// ── Lite-flavoured wrappers around the shared signupkit chrome ────────────────
//
// Each wrapper re-derives the kit palette from this screen's [LocalSignUpPalette]
// through [WithSignUpKit], then hands the call to the shared widget of the same
// name in :core:signupkit.

/** Anchors the shared chooser chrome to the sign-up palette.
@param picked the active-tile tint — the colour a chooser expresses "this one" in. */
@Composable
fun WithSignUpKit(picked: Color = LocalSignUpPalette.current.selectedTile, content: @Composable () -> Unit) {
    val p = LocalSignUpPalette.current
    // Rebuilt on every composition from the current sign-up palette, so a palette override further
    // up still reaches the shared widgets. Only the selected-tile tint can be swapped per call.
    val kit = SignUpKitPalette(
        primary = p.primary, primaryDark = p.primaryDark, ground = p.ground,
        picked = picked, ink = p.ink, ink2 = p.ink2, muted = p.muted,
        line = p.line, edge = p.edge, light2 = p.light2, accent = p.khaiRed,
    )
    // Only widgets inside content see this kit palette. Anything outside keeps whatever the
    // enclosing scope provides.
    CompositionLocalProvider(LocalSignUpKitPalette provides kit, content = content)
}

@Composable
fun SuBack(onBack: () -> Unit) {
    WithSignUpKit {
        RoundBack(onBack, Modifier.tag("signupBack"))
    }
}

/** Back button drawn with the arrow icon at 20dp and outlined in the palette's line colour. */
@Composable
fun BackCircle(onBack: () -> Unit) {
    WithSignUpKit {
        RoundBack(
            onBack,
            Modifier.tag("signupBack"),
            Icons.AutoMirrored.Filled.ArrowBack,
            20.dp,
            border = LocalSignUpPalette.current.line,
        )
    }
}

/** The Lite flow's OWN stage map (sign-up · counter · online), rendered by the
 *  shared stage bar. A stage state of 1 is half-filled, 2 is done; chip taps go
 *  to [LocalStageBack]. */
@Composable
fun StageBar(stages: Stages, modifier: Modifier = Modifier) {
    // Read here rather than inside WithSignUpKit, which only provides the kit palette, so the
    // chip-tap handler comes from this caller's composition.
    val onStage = LocalStageBack.current
    WithSignUpKit {
        // A stage value of 1 fills the chip to 0.55 but leaves it inactive, 2 fills it fully and
        // marks it active, and any other value (0, negative or above 2) draws it empty. All three
        // stages use the same mapping.
        com.garnevel.core.signupkit.ui.StageBar(
            listOf(
                SignUpStage(
                    fill = when (stages.signUp) { 1 -> 0.55f; 2 -> 1f; else -> 0f },
                    canReturn = stages.signUp == 2,
                    label = R.string.lsu_stage_sign_up,
                ),
                SignUpStage(
                    fill = when (stages.counter) { 1 -> 0.55f; 2 -> 1f; else -> 0f },
                    canReturn = stages.counter == 2,
                    label = R.string.lsu_stage_counter,
                ),
                SignUpStage(
                    fill = when (stages.online) { 1 -> 0.55f; 2 -> 1f; else -> 0f },
                    canReturn = stages.online == 2,
                    label = R.string.lsu_stage_online,
                ),
            ),
            modifier.tag("signupStages"),
            onStageBack = onStage,
        )
    }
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
    WithSignUpKit {
        // Positional pass-through, so this parameter order must match the shared SuButton.
        com.garnevel.core.signupkit.ui.SuButton(text, onClick, modifier, kind, busy, glow, height)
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
    WithSignUpKit {
        com.garnevel.core.signupkit.ui.SignUpButton(text, onClick, modifier, kind, enabled, busy, leading)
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
    labelStyle: TextStyle = LiteType.chip.copy(fontSize = 13.sp),
    showTick: Boolean = true,
    art: @Composable () -> Unit,
) {
    WithSignUpKit {
        // Arguments go by position, so label and sub are both strings and would swap silently if
        // the shared signature reordered them.
        com.garnevel.core.signupkit.ui.SuTile(label, picked, onClick, modifier, height, sub, labelStyle, showTick, art)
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
    WithSignUpKit {
        com.garnevel.core.signupkit.ui.Tile(label, selected, onClick, modifier, height, art)
    }
}

@Composable
fun HintToggle(open: Boolean, onToggle: () -> Unit, tag: String) {
    WithSignUpKit {
        com.garnevel.core.signupkit.ui.HintToggle(open, onToggle, tag)
    }
}

@Composable
fun HintText(open: Boolean, text: String) {
    WithSignUpKit {
        com.garnevel.core.signupkit.ui.HintText(open, text)
    }
}
