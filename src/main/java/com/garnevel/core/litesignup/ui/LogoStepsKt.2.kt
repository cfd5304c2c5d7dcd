package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.litesignup.R
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

/**
 * Optional composable slot for a sign-up notice. null (the default) means no notice is provided.
 */
val LocalSignUpNotice = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

/**
 * Warning row telling that pictures failed, with a tappable "Try again" text that calls [onRetry].
 */
@Composable
fun PicturesFailedRow(onRetry: () -> Unit) {
    val palette = LocalSignUpPalette.current
    // clip goes before background so the fill gets the rounded corners, and padding comes after
    // background so the fill covers it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(su.warnBg)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .tag("signupPicturesFailed"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative; the message text beside it carries the meaning.
        Icon(
            Icons.Filled.Image,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = su.warnInk
        )
        // weight(1f) is measured after the retry text, so "Try again" keeps its full width and
        // this message takes only the space left.
        Text(
            stringResource(R.string.lsu_pictures_failed),
            modifier = Modifier.weight(1f),
            color = su.warnInk,
            style = su.rowSub.copy(fontSize = 13.sp)
        )
        // clickable comes before padding, so the 6dp padding is part of the tap target and the
        // small text is easier to hit.
        Text(
            stringResource(R.string.lsu_try_again),
            modifier = Modifier
                .clickable(onClick = onRetry)
                .padding(6.dp)
                .tag("signupPicturesRetry"),
            color = palette.primaryDark,
            style = su.rowSub.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        )
    }
}
