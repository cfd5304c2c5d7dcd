/*
 * Lays out a full-screen amount entry screen: a scrollable title area, the amount shown in a
 * monospace card, a fixed-height keypad, and confirm and cancel buttons at the bottom. The caller
 * owns the amount string and all other state. Key presses, delete, confirm and cancel go straight
 * to the caller's callbacks, so the screen only redraws what it is given. While busy is true, both
 * buttons are disabled.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The amount is shown as given, with no formatting or validation here. The header and footer slots
 * let callers add content below the subtitle and above the buttons, and the tag arguments are
 * attached with testTag for UI tests.
 */
@Composable
fun LiteTillAmountScreen(
  title: String,
  subtitle: String,
  amount: String,
  amountTag: String,
  busy: Boolean,
  onKey: (String) -> Unit,
  onDelete: () -> Unit,
  onConfirm: () -> Unit,
  confirmLabel: String,
  confirmTag: String,
  confirmEnabled: Boolean = true,
  onCancel: (() -> Unit)? = null,
  cancelLabel: String = "",
  cancelTag: String = "",
  header: @Composable ColumnScope.() -> Unit = firstEmptyColumnContentLambda,
  footer: @Composable ColumnScope.() -> Unit = secondEmptyColumnContentLambda,
) {
  LiteScaffold {
    // imePadding keeps the content above the soft keyboard while it is shown.
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .imePadding()
          .padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // weight(1f) gives this column only the height left over by the fixed-size parts below it.
      // verticalScroll lets a long header scroll instead of pushing the keypad and buttons off
      // screen.
      Column(
        modifier =
          Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = title,
          style = MaterialTheme.typography.headlineSmall,
          fontWeight = FontWeight.Bold,
        )
        Text(
          text = subtitle,
          style = MaterialTheme.typography.bodySmall,
          color = LocalLitePalette.current.muted,
        )
        header()
      }

      Spacer(modifier = Modifier.height(4.dp))

      LiteCard(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        // A monospace font gives every digit the same width, so the amount does not shift sideways
        // as digits are typed.
        Text(
          modifier = Modifier.testTag(amountTag),
          text = amount,
          style =
            MaterialTheme.typography.displaySmall.copy(
              fontSize = 32.sp,
              lineHeight = 38.sp,
              fontFamily = FontFamily.Monospace,
            ),
          color = LocalLitePalette.current.primaryDark,
        )
      }

      Spacer(Modifier.height(4.dp))

      // The fixed 264.dp height keeps the keypad the same size on every screen height, and any
      // extra height goes to the weighted top column.
      LitePinPad(
        onKey = onKey,
        onDelete = onDelete,
        modifier = Modifier.fillMaxWidth().height(264.dp),
      )

      Spacer(Modifier.height(4.dp))

      // navigationBarsPadding keeps the buttons clear of the system navigation bar.
      Column(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        footer()

        // The button is enabled only when busy is false and confirmEnabled is true. For example,
        // busy=false with confirmEnabled=false still gives a disabled button.
        Button(
          modifier = Modifier.fillMaxWidth().height(56.dp).testTag(confirmTag),
          onClick = onConfirm,
          enabled = !busy && confirmEnabled,
        ) {
          Text(confirmLabel)
        }

        // The cancel button is shown only when onCancel is passed. cancelLabel and cancelTag are
        // used only in that case.
        if (onCancel != null) {
          OutlinedButton(
            modifier = Modifier.fillMaxWidth().height(56.dp).testTag(cancelTag),
            onClick = onCancel,
            enabled = !busy,
          ) {
            Text(cancelLabel)
          }
        }
      }
    }
  }
}
