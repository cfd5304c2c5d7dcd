/*
 * Renders one photo thumbnail in a lazy list by index, with a close button that removes that
 * photo's path from the observable photos list. The click changes only photos, and items is read
 * as given, so the thumbnail disappears only once items is rebuilt from photos.
 */
package com.garnevel.core.stockops.parcel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
class ParcelPhotoItemContent(
    private val items: List<String>,
    private val photos: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val path = items[index]
        Box(contentAlignment = Alignment.TopStart) {
            // When no thumbnail is returned, no image is drawn, but the close button still shows
            // so the photo can be removed.
            ParcelPhotoCapture.thumbnail(path)?.let {
                Image(it, null, modifier = Modifier.size(84.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            }
            // remove deletes only the first equal path, so duplicate paths take one click each.
            IconButton(onClick = { photos.remove(path) }, modifier = Modifier.align(Alignment.TopEnd).size(28.dp)) { Icon(Icons.Filled.Close, null, modifier = Modifier.size(16.dp)) }
        }
    }
}
