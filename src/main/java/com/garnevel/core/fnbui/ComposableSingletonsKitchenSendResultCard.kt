/*
 * Keeps one shared composable lambda that draws the localized done label in a row-scoped slot,
 * such as button content.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Declared once at object level, so every use gets the same lambda instance.
 */
internal object `ComposableSingletons$KitchenSendResultCardKt` {

    // Label of the "done" button
    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.kitchen_send_done))
    }
}
