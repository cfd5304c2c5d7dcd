package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

// Content of the fit-logo screen: the logo frame with its pointer handler,
// the zoom slider, the background swatches and the sizes card.
@Composable
internal fun ColumnScope.fitLogoScreenBody(
    palette: LitePalette, logoBitmap: State<ImageBitmap>,
    zoomState: MutableFloatState, offsetXState: MutableFloatState,
    offsetYState: MutableFloatState, canvasColor: Long,
    swatches: List<Color>, uiState: SignUpUiState,
    viewModel: SignUpViewModel,
) {
    val bitmap = logoBitmap.fitLogoBitmap()
    Box(Modifier.fillMaxWidth(), Alignment.Center) {
        // The handler is rebuilt whenever the bitmap or any state holder changes. pointerInput is
        // keyed on the same bitmap and handler, so its gesture coroutine restarts and never drags
        // against an old bitmap.
        val handler = remember(bitmap, zoomState, offsetXState, offsetYState) {
            fitLogoDragHandler(bitmap, zoomState, offsetXState, offsetYState)
        }
        Box(
            Modifier
                .size(260.dp)
                .clip(RoundedCornerShape(18.dp))
                .tag("signupFitFrame")
                .pointerInput(bitmap, handler),
            Alignment.TopStart,
        ) {
            // The 260.dp passed here must match the frame's size above, or the drawn logo and the
            // touch area fall out of step.
            FittedLogo(
                bitmap,
                zoomValue(zoomState),
                offsetXValue(offsetXState),
                offsetYValue(offsetYState),
                canvasColor, 260.dp, true,
            )
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.lsu_fit_zoom),
            Modifier.width(64.dp),
            color = palette.ink,
            style = su.rowTitle,
        )
        // Zoom runs from 0.6 to 4. Each change goes through onZoomChanged with the bitmap and both
        // offset states, rather than being written straight into zoomState here.
        Slider(
            value = zoomValue(zoomState),
            onValueChange = { value ->
                onZoomChanged(bitmap, zoomState, offsetXState, offsetYState, value)
            },
            valueRange = 0.6f..4f,
            modifier = Modifier
                .weight(1f)
                .tag("signupFitZoom"),
            colors = SliderDefaults.colors(
                thumbColor = palette.primary,
                activeTrackColor = palette.primary,
                inactiveTrackColor = palette.light2,
            ),
        )
    }

    Text(
        stringResource(R.string.lsu_fit_background),
        color = palette.ink,
        style = su.rowTitle,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A swatch counts as selected when its index equals uiState.logoBackground. If that value
        // is outside the list, no swatch shows a check. The index is what gets stored, so the
        // order of swatches decides which background is saved.
        swatches.forEachIndexed { index, swatch ->
            val selected = index == uiState.logoBackground
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(swatch)
                    .border(
                        width = if (selected) 3.dp else 1.5.dp,
                        color = if (selected) palette.primaryDark else palette.edge,
                        shape = CircleShape,
                    )
                    .clickable { viewModel.setLogoBackground(index) }
                    .semantics {
                        // The selected flag and radio role let accessibility services announce
                        // this row as a single-choice group.
                        this.selected = selected
                        role = Role.RadioButton
                    }
                    .tag("signupFitBg$index"),
                Alignment.Center,
            ) {
                if (selected) {
                    // The check is dark on swatches with luminance above 0.5 and white otherwise,
                    // so it contrasts with the fill.
                    Icon(
                        Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (swatch.luminance() > 0.5f) {
                            palette.primaryDark
                        } else {
                            Color.White
                        },
                    )
                }
            }
        }
    }

    Text(
        stringResource(R.string.lsu_fit_sizes),
        color = palette.ink,
        style = su.rowTitle,
    )
    // The sizes card reads the same bitmap and zoom and offset states, so its previews follow the
    // framing set above.
    SuCard { fitLogoSizesCard(bitmap, canvasColor, zoomState, offsetXState, offsetYState) }
}
