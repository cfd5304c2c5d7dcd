package com.garnevel.retail.lite.ui.itemmodify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.retail.lite.R

/**
 * These lambdas capture no state, so each is built once and shared instead of being recreated on
 * every recomposition.
 */
internal object ComposableSingletonsItemModifyScreenKt {
  public val `lambda-1`: @Composable () -> Unit = @Composable() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(id = R.string.items_back))
  }

  /**
   * Error colour sets the delete label apart from the other actions.
   */
  public val `lambda-2`: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(text =
        stringResource(id = R.string.items_delete), color = MaterialTheme.colorScheme.error)
  }

  /**
   * Same headlineSmall style as the "+" label, so the two buttons match.
   */
  public val `lambda-3`: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(text = "\u2212", style =
        MaterialTheme.typography.headlineSmall)
  }

  public val `lambda-4`: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(text = "+", style =
        MaterialTheme.typography.headlineSmall)
  }

  /**
   * A literal "0", not looked up from string resources.
   */
  public val `lambda-5`: @Composable () -> Unit = @Composable() {
    androidx.compose.material3.Text(text = "0")
  }

  public val `lambda-6`: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(text =
        stringResource(id = R.string.items_save_changes), style =
        MaterialTheme.typography.titleMedium)
  }
}
