/*
 * Keeps the receipt list screen's fixed text slots as shared lambda values: a search placeholder
 * plus two row-scoped labels, for changing payment and refunding, each reading a string resource.
 */
package com.garnevel.qsr.lite.ui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.qsr.lite.R

/**
 * Holds the non-capturing composable lambdas of the receipt list screen as singletons.
 */
internal object ComposableSingletonsReceiptListScreenKt {
  val searchPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.receipts_search_placeholder))
  }

  /**
   * Reads its text from the core POS UI resources, not this app's own.
   */
  val changePaymentLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(com.garnevel.core.posui.R.string.receipts_change_payment))
  }

  val refundLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.receipts_refund))
  }
}
