package com.garnevel.count.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * maxLines = 1 keeps SAVE on one line however narrow the key.
 */
private val saveLabel: @Composable RowScope.() -> Unit = {
    Text("SAVE", fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
}
