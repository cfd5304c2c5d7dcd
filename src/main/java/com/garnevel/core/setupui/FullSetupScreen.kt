package com.garnevel.core.setupui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val FullTeal = Color(0xFF00977D)
private val FullInk = Color(0xFF10201C)

@Composable
fun FullSetupScreen(
  state: SetupUiState,
  counter: FullSetupCounter?,
  languageName: String,
  languagePicker: @Composable () -> Unit,
  onCode: (String) -> Unit,
  onContinue: () -> Unit,
  onScanned: (String) -> Unit,
  onBack: () -> Unit,
  onConfirm: () -> Unit,
  scannerContent: (@Composable (onCode: (String) -> Unit) -> Unit)? = null,
  brandMark: (@Composable () -> Unit)? = null,
) {
  var scannerOpen by rememberSaveable { mutableStateOf(false) }
  // Lets the remembered scanner callback read the latest state without being recreated on every
  // recomposition.
  val currentState = rememberUpdatedState(state)
  // scannerOpen is saveable, so it is cleared on leaving Scan; otherwise returning to Scan would
  // reopen the scanner.
  LaunchedEffect(state.stage) { if (state.stage != SetupStage.Scan) scannerOpen = false }
  if (scannerOpen && state.stage == SetupStage.Scan && !state.busy && state.preview == null) {
    val dismissScanner = remember { { scannerOpen = false } }
    // A scan can arrive after the state has moved on, so the current stage, busy flag and preview
    // are checked again, and a late result is dropped. The scanner is closed before forwarding.
    val scannerResult = remember(onScanned) {
      { value: String ->
        if (currentState.value.stage == SetupStage.Scan && !currentState.value.busy && currentState.value.preview == null) {
          scannerOpen = false
          onScanned(value)
        }
      }
    }
    FullSetupScanner(
      dismissScanner,
      scannerResult,
      scannerContent,
    )
    // Returning here keeps the stage screens from composing beneath the scanner.
    return
  }
  // A pending network retry keeps the code entry screen visible.
  val displayStage = if (state.networkRetryAvailable) SetupStage.Scan else state.stage
  when (displayStage) {
    SetupStage.Scan ->
      FullSetupCode(state, languagePicker, onCode, onContinue, { scannerOpen = true }, brandMark)
    SetupStage.Preview -> FullSetupPreview(state, counter, languageName, onBack, onConfirm, brandMark)
    SetupStage.SettingUp, SetupStage.Complete -> FullSetupOpening(
      state.displayPreview?.branchName ?: state.preview?.storeName.orEmpty(),
      counter?.accent ?: FullTeal,
      state.retryPending,
    )
  }
}

@Composable
private fun FullSetupCode(
  state: SetupUiState,
  languagePicker: @Composable () -> Unit,
  onCode: (String) -> Unit,
  onContinue: () -> Unit,
  onScan: () -> Unit,
  brandMark: (@Composable () -> Unit)?,
) {
  val refusal = fullRefusal(state.error, state.refusedMode)
  // Also true while a retry is pending and no other error is shown.
  val photoPathUnavailable = state.error == "retry-pending" ||
    (state.retryPending && state.error.isBlank())
  BoxWithConstraints(
    Modifier
      .fillMaxSize()
      .background(Color(0xFFF5FAF7))
      .systemBarsPadding()
  ) {
    fullSetupCodeContent(
      refusal = refusal,
      state = state,
      languagePicker = languagePicker,
      onCode = onCode,
      onContinue = onContinue,
      photoPathUnavailable = photoPathUnavailable,
      brandMark = brandMark,
      onScan = onScan,
      maxSize = this,
    )
  }
}
