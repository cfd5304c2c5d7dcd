package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.LogoChoice
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.rememberThumbnail
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.signupkit.ui.Text

// Preview card: shop photo banner (or a plain fill), the logo in a white circle
// overlapping the banner, the shop name and a note line.
@Composable
private fun KhaiDeliveryPreview(
    state: SignUpUiState,
    palette: LitePalette,
) {
    SuCard {
        val thumbnail by rememberThumbnail(state.shopPhotoUpload?.path, 900)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
        ) {
            // Copied to a local because a delegated property cannot be smart-cast after the null
            // check.
            val bitmap = thumbnail
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Until a thumbnail is available, or with no shop photo, the banner shows a plain
                // fill at the same height.
                Box(Modifier.fillMaxSize().background(palette.heroTop))
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Lifted 26dp so the top of the 64dp circle overlaps the banner's bottom edge. An
            // offset moves only the drawing, so the row still measures the full 64dp.
            Box(
                modifier = Modifier
                    .offset(y = (-26).dp)
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // A 58dp logo inside the 64dp white circle leaves a 3dp white ring on each side.
                LogoCircle(state, 58.dp)
            }
            // The 8dp top padding pushes the text below the part of the circle that overlaps the
            // banner.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 8.dp)
            ) {
                // A blank shop name falls back to a generic title so the row never shows empty.
                Text(
                    text = state.shopName.ifBlank { stringResource(R.string.lsu_shop_title2) },
                    color = palette.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Su.rowTitle,
                )
                Text(
                    text = stringResource(R.string.lsu_logo_preview_line),
                    color = Su.muted,
                    maxLines = 1,
                    style = Su.rowSub,
                )
            }
        }
        if (state.logoChoice == LogoChoice.None) {
            Text(
                text = stringResource(R.string.lsu_logo_none_note),
                modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
                color = Su.muted,
                style = Su.rowSub,
            )
        }
    }
}
