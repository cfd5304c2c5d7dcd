package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.liteonline.ShopPictureMath
import com.garnevel.core.litesignup.LogoChoice
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.rememberThumbnail
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.signupkit.ui.Text

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Null means no notice is shown. Being static, changing it recomposes the whole subtree.
 */
internal val LocalSignUpNotice =
    staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

/** Swatch colours for the logo background. */
fun logoBackgrounds(p: LitePalette): List<Color> =
    listOf(Color.White, p.primary, Color(0xFF141A24), Color(0xFFFFF4E0), p.light2)

/** Circle showing the shop's initials on the primary colour. */
@Composable
internal fun InitialsLogo(shopName: String, size: Dp, modifier: Modifier = Modifier) {
    val p = localSignUpPalette.current
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(p.primary),
        contentAlignment = Alignment.Center,
    ) {
        // Text scales with the circle: a 64 dp circle gives 24.32 sp text on a 26.88 sp line
        // height.
        Text(
            ShopPictureMath.initials(shopName),
            color = Color.White,
            maxLines = 1,
            style = su.rowTitle.copy(fontSize = (size.value * 0.38f).sp, lineHeight = (size.value * 0.42f).sp),
        )
    }
}

/** Shop logo preview circle: the picked photo, else the initials. */
@Composable
private fun LogoCircle(state: SignUpUiState, size: Dp) {
    // The thumbnail is requested even when initials are chosen, so switching back to Photo can
    // reuse it. While it is null, the initials show.
    val thumb = rememberThumbnail(state.logoUpload?.path, 320).value
    if (state.logoChoice == LogoChoice.Photo && thumb != null) {
        Image(
            bitmap = thumb,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .border(1.dp, su.rowLine, CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        InitialsLogo(state.shopName, size)
    }
}

@Composable
internal fun rememberPictureFile(path: String?) =
    produceState<ImageBitmap?>(initialValue = null, path) {
        // Decoding runs on the IO dispatcher, off the main thread. A new path restarts the load,
        // and a null path sets the value to null.
        value = path?.let { withContext(Dispatchers.IO) { loadPictureBitmap(it) } }
    }
