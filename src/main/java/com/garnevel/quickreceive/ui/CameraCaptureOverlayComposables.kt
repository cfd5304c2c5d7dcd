/*
 * Holds a stored composable lambda that draws a filled close icon whose accessibility label is
 * read from a string resource when it is composed.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.garnevel.quickreceive.R

/**
 * The white tint is fixed rather than taken from the theme, so the icon stays white under any
 * color scheme.
 */
internal val cameraCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.receive_close_camera),
        tint = Color.White,
    )
}
