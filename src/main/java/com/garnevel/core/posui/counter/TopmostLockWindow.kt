package com.garnevel.core.posui.counter

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A lock window that cannot be dismissed: ignores outside taps and the
 * system Back key.
 */
@Composable
fun TopmostLockWindow(content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = {},
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        content = content,
    )
}
