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

/**
 * Each lambda captures nothing, so one shared instance serves every composition and callers
 * passing it get an equal argument on each recomposition.
 */
@Suppress("unused", "ObjectPropertyName", "MagicNumber", "UnusedPrivateMember", "UnusedParameter", "ComposableContentLambda")
internal object `ComposableSingletons$DishChoicesEditorKt` {
  internal val `lambda$1339250540`: @Composable () -> Unit = {
    Icon(
      imageVector=Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription=stringResource(R.string.lm_back))
  }
  /**
   * RowScope receivers let these lambdas fill slots that lay content out in a row; the others take
   * no receiver and fit plain content slots.
   */
  internal val `lambda$527560894`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_done), fontWeight=FontWeight.Bold)
  }
  internal val `lambda$-210877267`: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_group_name))
  }
  /**
   * Destructive actions (remove group, discard, detach) use the theme's error color to set them
   * apart from neutral ones.
   */
  internal val `lambda$-1912712368`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_remove_group),
        color=MaterialTheme.colorScheme.error)
  }
  internal val `lambda$-502731385`: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_pick_one))
  }
  internal val `lambda$-1771843458`: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_pick_any))
  }
  internal val `lambda$1075437065`: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_option_name))
  }
  internal val `lambda$1202279424`: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_extra_price))
  }
  /**
   * The close icon reuses the remove-group string as its content description.
   */
  internal val `lambda$140033293`: @Composable () -> Unit = {
    Icon(imageVector=Icons.Filled.Close,
        contentDescription=stringResource(R.string.lm_choices_remove_group))
  }
  internal val `lambda$899174023`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_add_option), fontWeight=FontWeight.Bold)
  }
  internal val `lambda$-1287341829`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_undo), fontWeight=FontWeight.Bold)
  }
  internal val `lambda$-1704178936`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_add_group))
  }
  internal val `lambda$1293583999`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_add_addon))
  }
  internal val `lambda$-277068797`: @Composable () -> Unit = {
    Text(text=stringResource(R.string.lm_choices_discard_title))
  }
  internal val `lambda$1717845802`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_discard),
        color=MaterialTheme.colorScheme.error)
  }
  internal val `lambda$-477383064`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_keep))
  }
  internal val `lambda$-1656902729`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_shared_edit), fontWeight=FontWeight.Bold)
  }
  internal val `lambda$-411038162`: @Composable RowScope.() -> Unit = {
    Text(text=stringResource(R.string.lm_choices_shared_detach),
        color=MaterialTheme.colorScheme.error)
  }
}
