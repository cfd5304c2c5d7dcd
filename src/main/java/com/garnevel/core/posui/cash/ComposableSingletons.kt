/*
 * Holds composable lambdas that are created once as object fields and grouped in nested objects by
 * the dialog or strip that uses them. Each one shows a single string resource as Text, so the same
 * lambda instance is passed as slot content on every recomposition. The lambdas with RowScope
 * receivers fit slots that run in a row scope.
 */
package com.garnevel.core.posui.cash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.posui.R

object ComposableSingletons {

  object CashMovementDialogKt {

    internal val noteLabel: @Composable () -> Unit = {
      Text(text = stringResource(R.string.cash_note))
    }

    /**
     * The RowScope receiver lets this lambda be passed straight into slots typed that way, such as
     * Material3 Button content.
     */
    internal val recordButton: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cash_record))
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.common_cancel))
    }

    internal val duplicateTitle: @Composable () -> Unit = {
      Text(text = stringResource(R.string.cash_duplicate_title))
    }

    internal val duplicateRecordButton: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cash_duplicate_record))
    }

    internal val duplicateBackButton: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cash_duplicate_back))
    }
  }

  object CashMovementListDialogKt {
    internal val listTitle: @Composable () -> Unit = {
      Text(text = stringResource(R.string.cash_list_title))
    }

    internal val closeButton: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cash_list_close))
    }
  }

  object CounterPhotoStripKt {
    /**
     * This is the only label here that sets a style: it reads labelMedium from the MaterialTheme
     * in effect where it is shown.
     */
    internal val pickPhotoButton: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.cash_photo_pick),
          style = MaterialTheme.typography.labelMedium
      )
    }
  }
}
