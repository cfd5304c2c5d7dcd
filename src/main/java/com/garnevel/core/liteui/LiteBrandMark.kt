/*
 * Draws a fixed 88 dp brand mark by stacking a background image and a foreground image in a white
 * rounded box.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Both images have a null content description, so accessibility services treat the mark as
 * decorative.
 */
@Composable
fun LiteBrandMark(modifier: Modifier = Modifier) {
    // Clipping comes before the white fill, so the fill and both images share the 18 dp rounded
    // corners.
    Box(
        modifier = modifier
            .size(88.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.lite_brand_background),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
        )
        // Declared second, so it draws over the background image at the same size.
        Image(
            painter = painterResource(R.drawable.lite_brand_foreground),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
        )
    }
}
