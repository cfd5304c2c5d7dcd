package com.garnevel.retail.lite.host

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by MoveInActivity. */
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$MoveInActivityKt` {
    /** Back-arrow icon in the ink colour. */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = MoveInk.Ink)
    }

    /** 32dp vertical spacer inside a MovePage row. */
    internal val backRowSpacer: @Composable RowScope.() -> Unit = {
        Spacer(Modifier.height(32.dp))
    }
}
