/*
 * Renders one captured part as a small tile in a lazy list. The composable invoke looks the part
 * up by index and draws its thumbnail cropped to fill the tile when one exists. It then lays a
 * dimmed strip with the 1-based part number across the bottom. The items list is read by index
 * only, so the caller's item count must match its size.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.quickreceive.R

/** Thumbnail tile with a 1-based part number for each captured part. */
class CameraCaptureOverlayItemContent(private val items: List<CapturedPart>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if the lazy list asks for an index past the end of
        // items, e.g. index 2 when two parts exist.
        val part = items[index]
        // The accessibility label uses the same 1-based number shown on the tile, so index 0 is
        // announced as part 1.
        val thumbLabel = stringResource(R.string.receive_camera_part_thumbnail, (index + 1).toString())
        Box(
            modifier = Modifier
                .size(width = 44.dp, height = 60.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.DarkGray)
                .border(1.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Without a thumbnail, only the dark gray background and the number strip show.
            part.thumbnail?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = thumbLabel,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            Text(
                text = (index + 1).toString(),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f)),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
