package com.garnevel.shelf.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.shelf.R

// The Today scan button's fixed contents, kept apart from TodayScreen.kt, whose
// ComposableSingletons piece already holds that file's fixed lambdas.

/** Label of the Today scan button: what to do, and how. */
internal val ScanEntryLabel: @Composable () -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.shelf_scan_entry_top), fontWeight = FontWeight.ExtraBold)
        Text(
            stringResource(R.string.shelf_scan_entry_sub),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Leading icon of the Today scan button. */
internal val ScanEntryIcon: @Composable () -> Unit = { Icon(KhaiDIcons.qr, contentDescription = null) }
