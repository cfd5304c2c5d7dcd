/*
 * Holds the fixed text and icon content used by the dish choices editor, with each piece stored as
 * a composable lambda property of one internal object. Each string is resolved through
 * stringResource when the lambda runs, so it follows the current locale and configuration. The
 * RowScope-typed lambdas fit slots that supply a RowScope receiver, and the others fit plain
 * composable slots.
 */
package com.garnevel.core.litemenu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Suppress("unused", "ObjectPropertyName", "MagicNumber", "UnusedPrivateMember", "UnusedParameter", "ComposableContentLambda")
internal object `ComposableSingletons$DishChoicesEditorKt` {
  /**
   * The content description comes from lm_back so accessibility services can announce the icon.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector=Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription=stringResource(R.string.lm_back))
  }
  /**
   * The RowScope receiver lets this be given to slots that call their content inside a Row, such
   * as Material3 button content.
   */
  internal val doneText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_done), fontWeight=FontWeight.Bold)
  }
  internal val groupNameLabel: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_group_name))
  }
  /**
   * Drawn in the theme's error color, as are discardText and sharedDetachText.
   */
  internal val removeGroupText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_remove_group),
        color=MaterialTheme.colorScheme.error)
  }
  internal val pickOneText: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_pick_one))
  }
  internal val pickAnyText: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_pick_any))
  }
  internal val optionNameLabel: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_option_name))
  }
  internal val extraPriceLabel: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_extra_price))
  }
  /**
   * Uses the same lm_choices_remove_group string as removeGroupText, so the icon and the text
   * announce the same action.
   */
  internal val removeGroupIcon: @Composable () -> Unit = {
    Icon(imageVector=Icons.Filled.Close,
        contentDescription=stringResource(R.string.lm_choices_remove_group))
  }
  internal val addOptionText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_add_option), fontWeight=FontWeight.Bold)
  }
  /**
   * Bold weight is shared with doneText, addOptionText and sharedEditText.
   */
  internal val undoText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_undo), fontWeight=FontWeight.Bold)
  }
  internal val addGroupText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_add_group))
  }
  internal val addAddonText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_add_addon))
  }
  internal val discardTitle: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_discard_title))
  }
  internal val discardText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_discard),
        color=MaterialTheme.colorScheme.error)
  }
  internal val keepText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_keep))
  }
  internal val sharedEditText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_shared_edit), fontWeight=FontWeight.Bold)
  }
  internal val sharedDetachText: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_shared_detach),
        color=MaterialTheme.colorScheme.error)
  }
}
