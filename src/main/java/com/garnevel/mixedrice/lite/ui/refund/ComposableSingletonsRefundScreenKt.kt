/*
 * Keeps the refund screen's fixed pieces (back arrow, minus and plus symbols, done text,
 * optional-reason label) as lambdas created once with the object, so every use passes the same
 * instance.
 */
package com.garnevel.mixedrice.lite.ui.refund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.mixedrice.lite.R

/** Shared composable lambdas used by the refund screen. */
internal object ComposableSingletonsRefundScreenKt {
  /**
   * The description comes from resources when composed, so it follows the device language.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.receipts_back),
    )
  }

  /**
   * The RowScope receiver fits slots laid out as a row; the symbol is a literal, not a resource.
   */
  internal val decreaseLabel: @Composable RowScope.() -> Unit = {
    Text("−")
  }

  internal val increaseLabel: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.receipts_done))
  }

  internal val reasonLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.receipts_reason_optional))
  }
}
