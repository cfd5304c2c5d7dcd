package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpStep
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.tag

/**
 * Scale and offsets stay local to this screen and reach the caller only through onUse, along with
 * the chosen background as an ARGB int.
 */
@Composable
fun FitLogoScreen(
    vm: SignUpViewModel, s: SignUpUiState, errorText: String?, busy: Boolean,
    onUse: (scale: Float, offsetX: Float, offsetY: Float, bgArgb: Int) -> Unit,
) {
    val p = localSignUpPalette.current
    val logo = rememberPictureFile(s.logoSource)
    // remembered on the logo identity so a fresh source starts filling
    var scale by rememberSaveable(s.logoSource) { mutableFloatStateOf(1f) }
    // Offsets share the logo-source key, so a new logo also starts centred at 0, 0.
    var offX by rememberSaveable(s.logoSource) { mutableFloatStateOf(0f) }
    var offY by rememberSaveable(s.logoSource) { mutableFloatStateOf(0f) }
    val bgs = logoBackgrounds(p)
    // An out-of-range stored index is clamped rather than failing: with three backgrounds, index 7
    // picks index 2 and -1 picks index 0. logoBackgrounds must return at least one entry, or
    // coerceIn throws on the empty 0..-1 range.
    val bg = bgs[s.logoBackground.coerceIn(0, bgs.lastIndex)]

    SuScreen(
        stages = stagesOf(SignUpStep.FitLogo),
        title = stringResource(R.string.lsu_fit_title),
        subtitle = stringResource(R.string.lsu_fit_sub),
        errorText = errorText,
        onBack = remember(vm) { { vm.back() } },
        footer = {
            SuButton(
                stringResource(R.string.lsu_fit_use),
                modifier = Modifier.tag("signupFitUse"),
                busy = busy,
                onClick = { onUse(scale, offX, offY, colorArgb(bg)) },
            )
            SuButton(
                stringResource(R.string.lsu_fit_other),
                modifier = Modifier.tag("signupFitOther"),
                kind = SuButtonKind.Quiet,
                onClick = remember(vm) { { vm.cancelFit() } },
            )
        },
    ) {
        // live preview of the fitted logo
        PrimaryLogoTile(logo, s.logoDropsBg, scale, offX, offY, bg, p, s.logoFrame)
        Spacer(Modifier.height(14.dp))
        // Fill starts at 1 and is bounded to 0.4..2.5, so the logo can shrink to 40% or grow to
        // 250%.
        SuField(
            value = scale, onValueChange = { scale = it },
            label = stringResource(R.string.lsu_fit_fill),
            hint = stringResource(R.string.lsu_fit_fill_hint),
            valueRange = 0.4f..2.5f,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Equal weights split the row evenly between the across and down fields.
            Column(Modifier.weight(1f)) {
                SuField(
                    value = offX, onValueChange = { offX = it },
                    label = stringResource(R.string.lsu_fit_across),
                    valueRange = -1f..1f,
                )
            }
            Column(Modifier.weight(1f)) {
                SuField(
                    value = offY, onValueChange = { offY = it },
                    label = stringResource(R.string.lsu_fit_down),
                    valueRange = -1f..1f,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        SuOptionRow(
            value = s.logoBackground, label = stringResource(R.string.lsu_fit_bg),
            hint = stringResource(R.string.lsu_fit_bg_hint),
        )
        Character(
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp),
            size = 50.dp,
        )
    }
}
