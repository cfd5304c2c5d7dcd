package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

@Composable
internal fun TileIcon(vector: ImageVector) {
    val palette = LocalSignUpPalette.current
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(palette.light2),
        contentAlignment = Alignment.Center,
    ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it. The 24dp icon centred in the 44dp circle leaves 10dp on each side.
        Icon(vector, null, Modifier.size(24.dp), tint = palette.primaryDark)
    }
}

/**
 * Upper-cased preview label followed by a card that renders the preview of [state].
 */
@Composable
private fun KhaiDeliveryPreview(state: SignUpUiState) {
    val palette = LocalSignUpPalette.current
    // Kotlin's uppercase() is locale-invariant, so the label's casing ignores device-language
    // rules.
    Text(
        stringResource(R.string.lsu_logo_preview).uppercase(),
        Modifier.padding(top = 4.dp),
        color = Su.muted,
        style = Su.stage,
    )
    // Zero content padding lets the preview fill the card edge to edge.
    SuCard(Modifier.tag("signupLogoPreview"), contentPadding = PaddingValues(0.dp)) {
        khaiDeliveryPreviewCard(state, palette, this)
    }
}
