package com.garnevel.mixedrice.lite.ui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import com.garnevel.mixedrice.lite.R

// Shared composable lambdas used by the receipt list screen.
@Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsReceiptListScreenKt {
    /**
     * Passing false skips tracking, as the text reads only a string resource.
     */
    @JvmField
    val searchPlaceholder: @Composable () -> Unit =
        composableLambdaInstance(
            990978415,
            false,
            @Composable { Text(text = stringResource(R.string.receipts_search_placeholder)) },
        ) as @Composable () -> Unit

    /**
     * The string comes from the core.posui resources, not this module's R.
     */
    @JvmField
    val changePaymentText: @Composable RowScope.() -> Unit =
        { Text(text = stringResource(com.garnevel.core.posui.R.string.receipts_change_payment)) }

    /** The RowScope lambdas are plain composable lambdas: a composable lambda instance cast to a receiver function type fails at run time. */
    @JvmField
    val refundText: @Composable RowScope.() -> Unit =
        { Text(text = stringResource(R.string.receipts_refund)) }
}
