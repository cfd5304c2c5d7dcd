/*
 * Holds the fixed composable lambdas for the counter receive screen: a back-arrow icon and the
 * text of two buttons, each built once and shared. The RowScope receivers match the content slots
 * of Material3 buttons.
 */
package com.garnevel.quickreceive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object `ComposableSingletons$CounterReceiveScreenKt` {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and contentDescription gives screen
     * readers a localized label for the icon.
     */
    @get:JvmName("getLambda\$1480645811\$quickreceive")
    internal val counterReceiveBackIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.counter_receive_back))
    }

    @get:JvmName("getLambda\$608707713\$quickreceive")
    internal val counterReceiveRetryTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.counter_receive_retry))
    }

    @get:JvmName("getLambda\$1353182700\$quickreceive")
    internal val counterReceiveManualOutlinedButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.counter_receive_manual))
    }
}
