/*
 * Holds three composable lambdas that show localized text in slots, a plain one for the search
 * placeholder and two with a RowScope receiver, which fits a Button's content slot.
 */
package com.garnevel.retail.lite.ui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

// Slot contents used by ReceiptListScreen: the search placeholder and the button labels.

internal val searchPlaceholder: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.garnevel.retail.lite.R.string.receipts_search_placeholder))
}

internal val changePaymentText: @androidx.compose.runtime.Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    // This string comes from the com.garnevel.core.posui resource class, not the app's own R.
    Text(androidx.compose.ui.res.stringResource(com.garnevel.core.posui.R.string.receipts_change_payment))
}

internal val refundText: @androidx.compose.runtime.Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(androidx.compose.ui.res.stringResource(com.garnevel.retail.lite.R.string.receipts_refund))
}
