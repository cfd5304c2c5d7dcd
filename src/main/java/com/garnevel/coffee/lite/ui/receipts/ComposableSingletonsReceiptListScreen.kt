/*
 * Holds three fixed composable lambdas that each show one string resource as Text, so the receipt
 * screens can share them instead of building new lambdas.
 */
package com.garnevel.coffee.lite.ui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.coffee.lite.R

object ComposableSingletonsReceiptListScreen {
    @JvmField
    val searchPlaceholder: @Composable () -> Unit = @Composable {
	    Text(stringResource(R.string.receipts_search_placeholder))
	}

    @JvmField
    val changePaymentText: @Composable RowScope.() -> Unit = @Composable {
	    // Reads its string from the posui module's resources, not this app's.
	    Text(stringResource(com.garnevel.core.posui.R.string.receipts_change_payment))
	}

    @JvmField
    val refundText: @Composable RowScope.() -> Unit = @Composable {
	    Text(stringResource(R.string.receipts_refund))
	}

}
