package com.garnevel.retail.lite.ui.refund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.retail.lite.R

/**
 * Shared composable content for the refund screen: the back arrow, the
 * "Reason (optional)" label, the decrement/increment button glyphs
 * (U+2212 minus and "+") and the DONE button label.
 */
internal object ComposableSingletonsRefundScreenKt {
  /**
   * Each value is built once with the object, so every caller gets the same lambda instance on
   * every recomposition.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.receipts_back),
    )
  }

  val reasonLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.receipts_reason_optional))
  }

  /**
   * The RowScope receiver lets these glyph and label blocks be passed where row-scoped content is
   * expected.
   */
  val decrementLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u2212")
  }

  val incrementLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+")
  }

  val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.receipts_done))
  }
}
