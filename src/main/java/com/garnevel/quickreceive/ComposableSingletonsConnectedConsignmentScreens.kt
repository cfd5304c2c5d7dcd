/*
 * Each property holds one composable lambda, created once with the object, that shows a single
 * localized string from this module's resources as Text. Callers reuse that one instance rather
 * than building a new lambda on each recomposition. Lambdas with no receiver fit plain label or
 * title slots, and those with a RowScope receiver fit Material3 button content slots, which take
 * that receiver.
 */
package com.garnevel.quickreceive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object `ComposableSingletons$ConnectedConsignmentScreensKt` {
    @get:JvmName("getLambda\$1694098520\$quickreceive")
    internal val connectedReceivedByLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.connected_received_by))
    }

    @get:JvmName("getLambda\$2083377359\$quickreceive")
    internal val connectedReceiptNoteLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.connected_receipt_note))
    }

    @get:JvmName("getLambda\$_622188317\$quickreceive")
    internal val connectedAcceptedLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.connected_accepted))
    }

    @get:JvmName("getLambda\$1229253950\$quickreceive")
    internal val counterReceiveSuggestionConfirmButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.counter_receive_suggestion_confirm))
    }

    @get:JvmName("getLambda\$666071371\$quickreceive")
    internal val connectedSuggestionChangeTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connected_suggestion_change))
    }

    @get:JvmName("getLambda\$1795995849\$quickreceive")
    internal val connectedReceiveWithoutRegisteringButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connected_receive_without_registering))
    }

    /**
     * Shows the same string as the lambda above but is a separate instance, so each button slot
     * gets its own lambda.
     */
    @get:JvmName("getLambda\$_510265682\$quickreceive")
    internal val connectedReceiveWithoutRegisteringTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connected_receive_without_registering))
    }
}
