/*
 * Keeps each fixed piece of settings-screen content as a lambda in one object, so every caller
 * gets the same instance on each recomposition instead of a new one. Fields typed RowScope.() ->
 * Unit can run only with a RowScope receiver, such as a button's content slot. The () -> Unit
 * fields suit slots that have no receiver. No lambda takes arguments or reads state, so what each
 * draws depends only on string resources, the theme and the icon set.
 */
package com.garnevel.core.posui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.theme.warnInk
import com.garnevel.core.posui.R

/**
 * The backquoted name is used as it stands, and every field is internal, so code outside this
 * module cannot reach it.
 */
public object `ComposableSingletons$LiteSettingsScreenKt` {
  /**
   * The icon's description reuses the back label, so accessibility services announce the icon with
   * that same text.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.lite_settings_back))
  }

  internal val bluetoothAllowText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_bt_allow), fontWeight = FontWeight.Bold)
  }

  internal val bluetoothOpenText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_bt_open), fontWeight = FontWeight.Bold)
  }

  internal val thaiCodePageTestText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.printer_thai_code_page_test), fontWeight = FontWeight.Bold)
  }

  /**
   * A- and A+ are literals rather than resources, so they read the same in every locale, while
   * 18.sp still scales with the user's font size setting.
   */
  internal val zoomOutText: @Composable RowScope.() -> Unit = {
    Text(text = "A-", fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }

  internal val zoomInText: @Composable RowScope.() -> Unit = {
    Text(text = "A+", fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }

  // Warning banner: icon next to a bold title and body text.
  internal val techWarningBanner: @Composable () -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top
    ) {
      // A null contentDescription leaves the icon out of accessibility output, and the fourth
      // positional argument, WarnIcon, is its tint.
      Icon(Icons.Filled.Warning,
          /* contentDescription = */ null, Modifier.size(24.dp), WarnIcon)
      Column(
        verticalArrangement = Arrangement.spacedBy(2.dp)
      ) {
        // Title and body share the warnInk color, but only the body takes its style from
        // MaterialTheme, so it follows the current theme's bodyMedium.
        Text(text = stringResource(id = R.string.lite_settings_tech_warning_title), color =
            warnInk, fontWeight = FontWeight.Bold)
        Text(text = stringResource(id = R.string.lite_settings_tech_warning), color =
            warnInk, style = MaterialTheme.typography.bodyMedium)
      }
    }
  }

  internal val copyIdIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.ContentCopy, contentDescription =
        stringResource(id = R.string.lite_settings_copy_id))
  }

  internal val serverLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_server_label))
  }

  internal val useDefaultText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_use_default))
  }

  /**
   * Save and the reset button are bold, while the use-default label is not.
   */
  internal val saveText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_save), fontWeight = FontWeight.Bold)
  }

  internal val resetDeviceText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_reset_button), fontWeight = FontWeight.Bold)
  }
}
