package com.garnevel.count.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.appupdate.R

/**
 * The label text comes from the app-update module's string resources, not this app's own.
 */
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appupdate_cancel))
}

private val secondCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appupdate_cancel))
}
