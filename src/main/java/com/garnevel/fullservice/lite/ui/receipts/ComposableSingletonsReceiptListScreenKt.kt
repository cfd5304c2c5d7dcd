/*
 * Provides fixed text slots for the receipt list screen: the search field placeholder and two
 * row-scoped button labels, one for changing payment and one for refunding.
 */
package com.garnevel.fullservice.lite.ui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.fullservice.lite.R
import com.garnevel.core.posui.R as PosUiR

/**
 * Composable lambdas of the receipt list screen that capture nothing, kept as singletons.
 */
internal object ComposableSingletonsReceiptListScreenKt {
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.receipts_search_placeholder))
    }

    /**
     * The change-payment label comes from the shared POS UI resources, not from this module's own
     * strings.
     */
    internal val changePaymentText: @Composable RowScope.() -> Unit = {
        Text(stringResource(PosUiR.string.receipts_change_payment))
    }

    internal val refundText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receipts_refund))
    }

}
