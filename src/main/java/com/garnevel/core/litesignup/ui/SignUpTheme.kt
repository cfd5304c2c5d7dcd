package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.graphics.Color
import com.garnevel.core.liteonline.LiteOnlineColors
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.litesignup.SignUpStep
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LocalLitePalette

/**
 * The palette the sign-up screens read; it is the shared Lite palette local.
 */
val LocalSignUpPalette: ProvidableCompositionLocal<LitePalette> = LocalLitePalette

/**
 * The single teal Rx-POS shell palette, used for every kind.
 */
val KhaiDTeal = LitePalette(
    Color(0xFF168179), Color(0xFF0D5E58), Color(0xFF4FB3A9),
    Color(0xFFEFF8F6), Color(0xFFCDEBE6),
    Color(0xFFF5F9F8), Color(0xFFDCE8E6),
    Color(0xFFF0F9F7), Color(0xFF1F948B), Color(0xFFCFE3E0),
)

/**
 * The palette for a kind: every kind wears [KhaiDTeal].
 */
fun LitePalette.Companion.of(kind: LiteKind): LitePalette = KhaiDTeal

/**
 * The palette for a screen: the fixed kind's palette when the build has one, [KhaiDTeal] for a setup
 * code and for the welcome, kind and EULA steps, otherwise the chosen kind's (Full Service if none).
 */
fun LitePalette.Companion.forStep(
    fixedKind: LiteKind?,
    chosenKind: LiteKind?,
    step: SignUpStep,
    setupCode: Boolean = false,
): LitePalette = when {
    // A fixed kind wins over the setup code and the step, but of() returns KhaiDTeal for every
    // kind, so every branch yields KhaiDTeal.
    fixedKind != null -> of(fixedKind)
    // Checked before the step, so a setup code gives KhaiDTeal on every step.
    setupCode -> KhaiDTeal
    step == SignUpStep.Welcome || step == SignUpStep.Kind || step == SignUpStep.Eula -> KhaiDTeal
    else -> of(chosenKind ?: LiteKind.FullService)
}

/**
 * The online-ordering colours that go with this palette: the retail colours for the retail palette
 * and [KhaiDTeal], the F&B colours otherwise.
 */
fun LitePalette.online(): LiteOnlineColors = when (this) {
    // Matched by equality, and forStep always yields KhaiDTeal, so sign-up screens get the retail
    // colours.
    LitePalette.retail, KhaiDTeal -> LiteOnlineColors.retail
    else -> LiteOnlineColors.fnb
}
