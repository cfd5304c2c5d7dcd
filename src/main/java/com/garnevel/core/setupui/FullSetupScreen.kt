/*
 * Drives the full-counter setup flow in Compose. It covers code entry (typed or scanned), a
 * preview of the shop, branch and device to confirm, an animated opening page, and a page for a
 * device that is already paired. FullSetupScreen reads SetupUiState and picks a page by stage,
 * while a saveable scannerOpen flag can put the scanner in front of code entry. User actions leave
 * only through callbacks, and the caller answers with a new SetupUiState. Error strings in
 * state.error become banners, refusal copy and hero illustrations. Plain helpers format, mask and
 * extract setup codes, and a mock client returns fixed sample previews.
 */
package com.garnevel.core.setupui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.SetupCodeFormat
import com.garnevel.core.provisioning.ProvisionPreview
import com.garnevel.core.provisioning.ProvisionRefusalCode
import com.garnevel.core.provisioning.ProvisionResult

/**
 * Palette shared by the composables here. FullTeal also serves as the fallback accent when no
 * counter is given.
 */
private val FullTeal = Color(0xFF00977D)
private val FullInk = Color(0xFF10201C)
private val FullSlate = Color(0xFF587068)
private val FullNavy = Color(0xFF0D344B)

// Accents of the sample counters in FullSetupProvisioningClientMock.
private val BrandTeal = FullTeal
private val BrandAmber = Color(0xFFF59E0B)

/**
 * Entry point for the flow. When the scanner is open, the stage is Scan, nothing is busy and there
 * is no preview, only the scanner page is drawn and the function returns early. Otherwise the
 * display stage picks code entry, preview or opening. scannerContent is an optional injected
 * scanner handed to FullSetupScanner, and brandMark replaces the default storefront icon on the
 * code and preview pages.
 */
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
  // rememberSaveable keeps the scanner open across configuration changes, so rotating the device
  // does not drop back to typing.
  var scannerOpen by rememberSaveable { mutableStateOf(false) }
  // The remembered scanner callback reads state through this holder. It therefore sees the latest
  // stage, busy flag and preview, not the values captured when the lambda was first built.
  val currentState = rememberUpdatedState(state)
  // Keyed on stage, so moving to any stage other than Scan clears the flag. Coming back to Scan
  // later then shows code entry, not the scanner.
  LaunchedEffect(state.stage) { if (state.stage != SetupStage.Scan) scannerOpen = false }
  // scannerOpen is not cleared when busy or preview blocks this branch. If the flow is still in
  // Scan when busy clears and no preview arrived, the scanner is shown again.
  if (scannerOpen && state.stage == SetupStage.Scan && !state.busy && state.preview == null) {
    // Remembered without keys, so the same lambda is reused on every recomposition and the scanner
    // is not handed a new callback each frame.
    val dismissScanner = remember { { scannerOpen = false } }
    // The guard is checked again when a value is decoded, because a decode can land after the
    // state moved on; such late values are dropped. The scanner is closed before onScanned runs,
    // so the next composition shows the code page. Keyed on onScanned, so a new caller callback
    // rebuilds the lambda.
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
    // Early return: none of the stage pages below are composed while the scanner is shown.
    return
  }
  // A pending network retry keeps the code entry screen visible.
  val displayStage = if (state.networkRetryAvailable) SetupStage.Scan else state.stage
  // Example: stage Preview with networkRetryAvailable true renders FullSetupCode, which then shows
  // the connection banner and a Retry label.
  when (displayStage) {
    SetupStage.Scan ->
      FullSetupCode(state, languagePicker, onCode, onContinue, { scannerOpen = true }, brandMark)
    SetupStage.Preview -> FullSetupPreview(state, counter, languageName, onBack, onConfirm, brandMark)
    // SettingUp and Complete share one page. The name comes from displayPreview's branchName, then
    // preview's storeName, then an empty string; the accent comes from the counter or falls back
    // to FullTeal.
    SetupStage.SettingUp, SetupStage.Complete -> FullSetupOpening(
      state.displayPreview?.branchName ?: state.preview?.storeName.orEmpty(),
      counter?.accent ?: FullTeal,
      state.networkSlow,
    )
  }
}

/**
 * Works out the refusal copy and the still-waiting flag, then hands them to fullSetupCodeContent
 * inside a tinted, system-bar-inset box whose constraints choose the layout.
 */
@Composable
private fun FullSetupCode(
  state: SetupUiState,
  languagePicker: @Composable () -> Unit,
  onCode: (String) -> Unit,
  onContinue: () -> Unit,
  onScan: () -> Unit,
  brandMark: (@Composable () -> Unit)?,
) {
  // fullRefusal returns null for any error it does not treat as a refusal, so most errors reach
  // the generic banner branch in FullSetupCodeLayout instead.
  val refusal = fullRefusal(state.error, state.refusedMode)
  // True for the "retry-pending" error, or when the network is slow and no error is set. Example:
  // networkSlow true with error "unreachable" gives false, so the unreachable banner is shown
  // instead.
  val photoPathUnavailable = state.error == "retry-pending" ||
    (state.networkSlow && state.error.isBlank())
  // BoxWithConstraints supplies the maxWidth that fullSetupCodeContent reads as its receiver
  // scope.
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
    )
  }
}

/**
 * Chooses between a side-by-side and a stacked setup-code layout from the available width. Both
 * branches pass the same arguments to FullSetupCodeLayout, so keep them in sync.
 */
@Composable
private fun BoxWithConstraintsScope.fullSetupCodeContent(
    refusal: Pair<String, String>?,
    state: SetupUiState,
    languagePicker: @Composable () -> Unit,
    onCode: (String) -> Unit,
    onContinue: () -> Unit,
    photoPathUnavailable: Boolean,
    brandMark: (@Composable () -> Unit)?,
    onScan: () -> Unit,
) {
    // Side-by-side layout from 760dp up, stacked and scrollable below that
    val wide = maxWidth >= 760.dp
    // A null refusal always shows the Setup illustration, whatever the error. Otherwise the refusal
    // code picks the picture, and any other refusal or no error falls back to LitePhone.
    val illustration = when {
        refusal == null -> SetupIllustration.Setup
        // The checks run in order and the first match wins. A refusal code not named here falls
        // through to LitePhone.
        SetupCodeErrors.refusal(state.error) == ProvisionRefusalCode.StockToolCode -> SetupIllustration.Stock
        SetupCodeErrors.refusal(state.error) == ProvisionRefusalCode.KdsCode -> SetupIllustration.Kds
        SetupCodeErrors.refusal(state.error) == ProvisionRefusalCode.NotAFullCounter -> SetupIllustration.Handheld
        else -> SetupIllustration.LitePhone
    }
    // Only one scroll container exists in each branch. The stacked Column scrolls the whole page,
    // and FullSetupCodeLayout adds its own scroll only when expanded, so two vertical scrolls are
    // never nested.
    if (wide) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The hero and the code layout split the row width 42/58. The layout receives its
            // weight through m because weight is only available in this RowScope.
            SetupHero(Modifier.weight(0.42f).fillMaxHeight(), illustration)
            FullSetupCodeLayout(
                expanded = wide,
                topAction = languagePicker,
                state = state,
                onCodeSubmit = onCode,
                pair = refusal,
                onRetry = onContinue,
                stillWaiting = photoPathUnavailable,
                leadingIcon = brandMark,
                onPrimaryAction = onScan,
                m = Modifier.weight(0.58f),
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The hero gets a fixed 190dp height because, inside a vertical scroll, there is no
            // bounded height for it to fill.
            SetupHero(Modifier.fillMaxWidth().height(190.dp), illustration)
            FullSetupCodeLayout(
                expanded = wide,
                topAction = languagePicker,
                state = state,
                onCodeSubmit = onCode,
                pair = refusal,
                onRetry = onContinue,
                stillWaiting = photoPathUnavailable,
                leadingIcon = brandMark,
                onPrimaryAction = onScan,
                m = Modifier.fillMaxWidth(),
            )
        }
    }
}

// The full setup screen layout: code entry area, banners and progress indicator.
// It uses SetupConnectButton, SetupScanButton, FullSetupCodeCells, FullSetupBanner and
// fullSetupError, declared below.

@Composable private fun FullSetupCodeLayout(
    expanded: Boolean, topAction: @Composable () -> Unit, state: SetupUiState,
    onCodeSubmit: (String) -> Unit, pair: Pair<String, String>?, onRetry: () -> Unit,
    stillWaiting: Boolean,
    leadingIcon: (@Composable () -> Unit)? = null,
    onPrimaryAction: () -> Unit,
    m: Modifier,
) {
    // The Box fills the height so the Column can be centred. In expanded mode the top action (the
    // language picker) is pinned top-end over the column; in stacked mode it becomes the column's
    // first row instead.
    Box(m.fillMaxHeight()) {
        if (expanded) {
            Box(Modifier.align(Alignment.TopEnd).padding(32.dp)) { topAction() }
        }
        // The expanded layout scrolls on its own because its Row parent does not scroll. Stacked
        // mode relies on the outer page scroll, and the padding widens from 24dp to 48dp on wide
        // screens.
        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .then(if (expanded) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(if (expanded) 48.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            if (!expanded) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) { topAction() }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                if (leadingIcon != null) leadingIcon()
                else Icon(Icons.Default.Storefront, null, Modifier.size(48.dp), tint = FullTeal)
                Text(stringResource(R.string.fullsetup_title), color = FullInk, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineLarge)
            }
            Text(stringResource(R.string.fullsetup_enter), color = FullInk, style = MaterialTheme.typography.bodyLarge)
            // The cells are hidden while a confirm retry is offered, leaving only the connect
            // button. The red outline shows for any refusal and for "no-code" or "code-rejected".
            // The keyboard Go action calls onRetry, the same callback as the connect button.
            if (!state.canRetryConfirm) FullSetupCodeCells(
                value = state.provisionUrl,
                onChange = onCodeSubmit,
                error = pair != null || state.error == "no-code" || state.error == "code-rejected",
                enabled = !state.busy,
                onContinue = onRetry,
            )
            // At most one banner is shown, in this priority: pending network retry, still waiting,
            // refusal (error style), then any non-blank error. Example: error "retry-pending"
            // without a network retry hits the still-waiting branch, whose body reads as an active
            // retry while busy.
            if (state.networkRetryAvailable) FullSetupBanner(stringResource(R.string.fullsetup_connection_title), stringResource(R.string.fullsetup_still_body))
            else if (stillWaiting) FullSetupBanner(stringResource(R.string.fullsetup_still_title), stringResource(if (state.busy) R.string.fullsetup_active_retry_body else R.string.fullsetup_still_body))
            else if (pair != null) FullSetupBanner(pair.first, pair.second, true)
            else if (state.error.isNotBlank()) FullSetupBanner(
                stringResource(when {
                    // "unreachable" is checked before the retry-after parse, so it always gets the
                    // connection title. Errors carrying a retry delay get the wait title.
                    state.error == "unreachable" -> R.string.fullsetup_connection_title
                    SetupCodeErrors.retryAfterSec(state.error) != null -> R.string.fullsetup_wait_title
                    state.error == "no-code" || state.error == "code-rejected" -> R.string.fullsetup_check_code
                    else -> R.string.fullsetup_problem_title
                }),
                fullSetupError(state.error), state.error == "no-code" || state.error == "code-rejected",
            )
            // The progress bar appears only while busy, and the buttons below check busy for their
            // enabled state.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = FullTeal, trackColor = FullTeal.copy(alpha = 0.16f))
            // Each button is wrapped in a lambda that takes a Modifier, so the same button can be
            // placed with a weight in a Row or full width in a Column.
            val codeContent: @Composable (Modifier) -> Unit = { modifier -> SetupConnectButton(state, onRetry, stillWaiting, modifier) }
            val actionContent: @Composable (Modifier) -> Unit = { modifier -> SetupScanButton(state, onPrimaryAction, pair, modifier) }
            // A confirm retry shows only the connect button. A refusal on a wide screen puts scan
            // and connect side by side, with scan first. Every other case stacks connect above
            // scan.
            if (state.canRetryConfirm) codeContent(Modifier.fillMaxWidth())
            else if (pair != null && expanded) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    actionContent(Modifier.weight(1f))
                    codeContent(Modifier.weight(1f))
                }
            } else {
                codeContent(Modifier.fillMaxWidth())
                actionContent(Modifier.fillMaxWidth())
            }
            Text(
                stringResource(R.string.fullsetup_backoffice_hint),
                color = Color(0xFF587068),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Primary button that calls onRetry, which is the screen's onContinue. Its label reflects the
 * network, busy and waiting states.
 */
@Composable
private fun SetupConnectButton(
    state: SetupUiState,
    onClick: () -> Unit,
    stillWaiting: Boolean,
    modifier: Modifier,
) {
    // While busy the button is disabled, unless a network retry is available; that case keeps it
    // clickable so the user can retry during a pending attempt.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp).automationId("btnConnect"),
        enabled = !state.busy || state.networkRetryAvailable,
        colors = ButtonDefaults.buttonColors(containerColor = FullTeal),
    ) {
        // The first matching branch wins. Example: busy with error "unreachable" reads Retry; busy
        // with stillWaiting reads the still title; an idle state with no error reads Continue.
        val labelRes = when {
            state.networkRetryAvailable || state.error == "unreachable" -> R.string.fullsetup_retry
            state.busy && stillWaiting -> R.string.fullsetup_still_title
            state.busy -> R.string.fullsetup_checking
            stillWaiting || state.canRetryConfirm -> R.string.fullsetup_retry
            else -> R.string.fullsetup_continue
        }
        Text(stringResource(labelRes), fontWeight = FontWeight.Bold)
    }
}

/**
 * Outlined button that opens the scanner through onClick. It is disabled while busy, which matches
 * FullSetupScreen's guard that will not show the scanner during busy. The label switches to the
 * "scan another" text whenever a refusal pair is present.
 */
@Composable
private fun SetupScanButton(
    state: SetupUiState,
    onClick: () -> Unit,
    previous: Pair<String, String>?,
    modifier: Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp).automationId("btnScanSetup"),
        enabled = !state.busy,
    ) {
        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(if (previous != null) R.string.fullsetup_scan_another else R.string.fullsetup_scan))
    }
}

/**
 * Text field for the setup code. A short plain code shows as six cells; a link or longer text
 * shows as a normal field. The field keeps its own TextFieldValue so the cursor and selection
 * survive recomposition. onChange receives the raw typed text, and a value coming back from the
 * caller is only applied when it differs after normalization.
 */
@Composable
fun FullSetupCodeCells(
    value: String,
    onChange: (String) -> Unit,
    error: Boolean,
    enabled: Boolean,
    onContinue: () -> Unit,
) {
    // Remembered without a key, so value seeds the field only once. Later outside changes arrive
    // through the LaunchedEffect below.
    val editState = remember {
        mutableStateOf(TextFieldValue(value, selection = TextRange(value.length)))
    }
    // Resync the edited text when the value changes from outside.
    LaunchedEffect(value) {
        // The field's text is normalized before comparing. When the caller echoes back the
        // normalized form of what was typed, the user's text and cursor stay as they are; a
        // different value replaces the text and puts the cursor at the end.
        if (SetupCodeFormat.fieldValue(editState.value.text) != value) {
            editState.value = TextFieldValue(value, selection = TextRange(value.length))
        }
    }
    val formatted = editState.value
    // The normalized text drives both the compact decision and the characters drawn in the cells,
    // so the cells never show separators the user typed.
    val normalized = SetupCodeFormat.fieldValue(formatted.text)
    val textValue = formatted
    // Short non-link codes hide the field's own text and cursor.
    val compact = !SetupCodeFormat.looksLikeLink(normalized) && normalized.length <= 6
    // In compact mode the text is transparent rather than removed, so the field keeps its size,
    // focus and keyboard input while the cells show the characters.
    val textStyle = TextStyle(
        color = if (compact) Color.Transparent else FullInk,
        fontSize = 20.sp,
    )
    // onValueChange stores every update, including cursor and selection moves, but calls onChange
    // only when the text itself changed.
    BasicTextField(
        value = textValue,
        onValueChange = { newValue ->
            val changed = newValue.text != editState.value.text
            editState.value = newValue
            if (changed) onChange(newValue.text)
        },
        modifier = Modifier.fillMaxWidth().automationId("provisionUrl"),
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { onContinue() }),
        decorationBox = { inner ->
            SetupCodeDecorationBox(compact, error, normalized, inner)
        },
        cursorBrush = SolidColor(if (compact) Color.Transparent else FullTeal),
    )
}

// One box per character of the code, with an outer box that wraps the inner content.
@Composable
private fun SetupCodeDecorationBox(cells: Boolean, error: Boolean, code: String, content: @Composable () -> Unit) {
    // The cells and the inner field share one Box, so the transparent field lies over the cells
    // and still receives taps and input.
    Box(Modifier, Alignment.TopStart) {
        if (cells) {
            // Six boxes with a dash before the fourth.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Indices 0 to 5 make six cells; the dash is emitted inside the loop just before
                // index 3, giving three cells, a dash, then three cells.
                for (i in 0 until 6) {
                    if (i == 3) Text("-", color = FullInk, fontSize = 24.sp)
                    Surface(
                        modifier = Modifier.weight(1f).height(60.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White,
                        border = BorderStroke(
                            2.dp,
                            when {
                                // The error state colours every border regardless of content.
                                // Otherwise a cell is highlighted only if a character sits at its
                                // index. Example: code "7K2" highlights cells 0 to 2 and leaves
                                // cells 3 to 5 neutral.
                                error -> MaterialTheme.colorScheme.error
                                i < code.length -> FullTeal
                                else -> Color(0xFFC9D8D3)
                            },
                        ),
                    ) {
                        Box(Modifier, Alignment.Center) {
                            // getOrNull leaves empty cells blank. Compact mode only applies at six
                            // characters or fewer, so no character goes undrawn.
                            Text(
                                code.getOrNull(i)?.toString() ?: "",
                                color = FullInk,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
        // The inner content is drawn over the cells.
        Box(
            if (cells) Modifier.matchParentSize().padding(12.dp)
            else Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .clip(RoundedCornerShape(10.dp)).background(Color.White).padding(10.dp),
            Alignment.TopStart,
        ) { content() }
    }
}

/**
 * Small fixed-size spinner in the screen accent.
 */
@Composable private fun FullSpinner() { CircularProgressIndicator(color = FullTeal, strokeWidth = 3.dp, modifier = Modifier.size(30.dp)) }

/**
 * Shows the device's stable hardware id with a Copy action delegated to onCopy. The id is read
 * once for the initial value and then polled every 3 seconds, so a changed id appears without
 * leaving the page.
 */
@Composable private fun HardwareId(onCopy: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The flow is remembered so recomposition does not restart the polling. Its endless loop runs
    // only while collectAsState is collecting, and that stops when the composable leaves the
    // composition.
    val id by remember {
        kotlinx.coroutines.flow.flow {
            while (true) { emit(DeviceIdentity.stableHardwareId(context)); kotlinx.coroutines.delay(3000) }
        }
    }.collectAsState(DeviceIdentity.stableHardwareId(context))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(id, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = FullSlate)
        Text(
            "Copy", color = FullTeal, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White)
                .border(1.dp, Color(0xFFCFDAD3), RoundedCornerShape(8.dp))
                .clickable(onClick = onCopy).padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/**
 * Fixed, centred help line with a small top gap.
 */
@Composable private fun FullFooter() {
    Text(
        "Need help? Reach us on WhatsApp.",
        color = FullSlate, fontSize = 12.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
}

/** Grid lines and soft glows behind the screen. */
@Composable
private fun FullBackground() {
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.matchParentSize()) {
            // sp is the grid spacing of 30dp in pixels. col is a faint line colour used for every
            // grid line.
            val sp = 30.dp.toPx(); val col = Color(0xFF9FB2BC).copy(alpha = 0.12f)
            val cirrus = Brush.radialGradient(listOf(FullNavy.copy(alpha = 0.20f), Color.Transparent))
            // Two large radial glows, one near the top-left and one near the bottom-right. Their
            // radii scale with the canvas width, so they cover the same share of the screen on any
            // size.
            drawCircle(cirrus, radius = size.width * 0.85f, center = Offset(size.width * 0.1f, size.height * 0.08f))
            drawCircle(cirrus, radius = size.width * 0.7f, center = Offset(size.width * 0.95f, size.height * 0.95f))
            var x = sp
            // Vertical lines every sp pixels, drawn only across the middle band from 28% to 72% of
            // the height. Example: a 300px-wide canvas with sp 90px draws lines near x 90, 180 and
            // 270.
            while (x < size.width) { drawLine(col, Offset(x - 1f, size.height * 0.28f), Offset(x - 1f, size.height * 0.72f)); x += sp }
        }
        // Extra fixed-size glows, pushed partly off their anchors by offset so only part of each
        // circle shows at the edge.
        Canvas(Modifier.size(460.dp).offset((-90).dp, (-120).dp)) {
            drawCircle(Brush.radialGradient(listOf(FullTeal.copy(alpha = 0.18f), Color.Transparent)))
        }
        Canvas(Modifier.size(400.dp).align(Alignment.CenterEnd).offset(90.dp, 110.dp)) {
            drawCircle(Brush.radialGradient(listOf(FullNavy.copy(alpha = 0.18f), Color.Transparent)))
        }
    }
}

/**
 * Row of three dots; the dot whose index equals active is drawn in FullTeal. An active value
 * outside 0 to 2 highlights none.
 */
@Composable
private fun FullStepDots(active: Int, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (i == active) FullTeal else Color(0xFFCFDAD3)))
        }
    }
}

/**
 * Coloured panel that holds the setup illustration. Setup and Paired each have their own two-stop
 * gradient, and every other illustration gets a flat pair of one colour. accent and overlay pass
 * straight to FullSetupIllustration, whose height is capped at 380dp inside 28dp of padding.
 */
@Composable
private fun SetupHero(
    modifier: Modifier,
    illustration: SetupIllustration = SetupIllustration.Setup,
    accent: Color = FullTeal,
    overlay: Color? = null,
) {
    // Background gradient depends on the illustration kind.
    val gradient = when (illustration) {
        SetupIllustration.Setup -> listOf(Color(0xFF00A887), Color(0xFF006958))
        SetupIllustration.Paired -> listOf(Color(0xFFF2A93B), Color(0xFFC44936))
        else -> listOf(Color(0xFFF9E3E3), Color(0xFFF9E3E3))
    }
    Box(
        modifier = modifier
            .background(Brush.verticalGradient(gradient))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        FullSetupIllustration(
            illustration,
            Modifier
                .fillMaxWidth()
                .heightIn(max = 380.dp),
            accent,
            overlay,
        )
    }
}

/** Informational or error banner with a bold title and a body text. */
@Composable
fun FullSetupBanner(
    title: String,
    body: String,
    error: Boolean = false,
) {
    // The error flag switches the title colour, background and icon together. The body text stays
    // FullInk in both styles.
    val fg = if (error) Color(0xFFA32424) else Color(0xFF754600)
    val bg = if (error) Color(0xFFFFE7E5) else Color(0xFFFFF0CC)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = bg,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (error) Icons.Filled.Cancel else Icons.Filled.WarningAmber,
                    contentDescription = null,
                    tint = fg,
                )
                Text(title, color = fg, fontWeight = FontWeight.Bold)
            }
            Text(
                body,
                color = FullInk,
            )
        }
    }
}

/** The full-screen setup page's scanner variant. */
@Composable
fun FullSetupScanner(
    onType: () -> Unit,
    onDecoded: (String) -> Unit,
    content: (@Composable (onDecoded: (String) -> Unit) -> Unit)? = null,
) {
    // Back behaves like choosing to type the code instead.
    BackHandler(onBack = onType)
    // Opaque page: fill the window, inset the bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101B18))
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Padding and spacing keep the prompt, the scanner frame and the type-instead button
        // inside the inset area.
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.fullsetup_scan_prompt),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
            )
            // The scanner takes the remaining height in a centred frame capped at 800dp
            // wide. An injected scanner slot renders into the same frame.
            Box(
                modifier = Modifier.weight(1f).widthIn(max = 800.dp).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // An injected scanner receives the same onDecoded, so its results pass through
                // FullSetupScreen's state guard exactly like the built-in panel's.
                if (content != null) {
                    content(onDecoded)
                } else {
                    // No scanner injected: fall back to the built-in QR scanner panel,
                    // so the page is never an empty frame.
                    QrScannerPanel(
                        onDecoded = onDecoded,
                        modifier = Modifier.fillMaxSize(),
                        autoStart = true,
                        showGuide = true,
                    )
                }
            }
            // Outlined "type it instead" button below the scanner frame.
            OutlinedButton(
                onClick = onType,
                modifier = Modifier.heightIn(min = 52.dp).automationId("btnTypeSetupCode"),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color(0xFF172722),
                    contentColor = Color.White,
                ),
                border = BorderStroke(1.dp, FullTeal),
            ) { Text(stringResource(R.string.fullsetup_type_code)) }
        }
    }
}

// Preview card for the full setup flow. The shop, branch and device labels come from the
// display preview, falling back to the provisioning result, and the card sits centred
// inside a padded, background-coloured box.
@Composable
private fun FullSetupPreview(
    state: SetupUiState,
    counter: FullSetupCounter?,
    language: String,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    brandMark: (@Composable () -> Unit)?,
) {
    val result = state.preview
    val display = state.displayPreview
    // With neither a preview nor a display preview, nothing is drawn on this stage.
    if (result == null && display == null) return
    // Each label prefers the display preview and falls back to the provisioning result. The null
    // check above guarantees one of them is present.
    val shopName = display?.shopName ?: result!!.organizationName
    val branchName = display?.branchName ?: result!!.storeName
    val deviceName = display?.deviceName ?: result!!.deviceName
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5FAF7))
            .systemBarsPadding()
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            shadowElevation = 4.dp,
        ) {
            // Calls the public overload, which has the same name but different parameters, with
            // the resolved labels. The language name becomes the badge text.
            FullSetupPreview(
                state = state,
                shopName = shopName,
                branchName = branchName,
                deviceLabel = deviceName,
                icon = brandMark,
                badgeText = language,
                counter = counter,
                onBack = onBack,
                onConfirm = onConfirm,
            )
        }
    }
}

/**
 * Step values carried by FullSetupUiState. In the mock, storeAndConfirm returns
 * RegistrationInProgress and completeRegistration returns Done.
 */
enum class FullSetupStep {
    EnterCode, PreviewCheck, WaitingForConfirmation, LoginPinSetup,
    CounterSelection, RegistrationInProgress, Done
}

/**
 * The mock produces Error for an "expired" input and LockedForDevice otherwise; Loading is never
 * produced in the shown code.
 */
enum class FullSetupPreviewState { Loading, LockedForDevice, Error }

/**
 * Data model of a redeemed setup code. maskedCode comes from maskCode, and the mock's setupToken
 * embeds the setupId.
 */
data class FullSetupPreview(
    val setupId: String,
    val setupToken: String,
    val shopName: String,
    val branchName: String,
    val maskedCode: String,
    val expiresLabel: String,
    val deviceLabel: String,
    val previewState: FullSetupPreviewState,
    val warning: String? = null
)

/**
 * Defaults describe a fresh flow: the EnterCode step, empty inputs, no preview, no counters and
 * not busy.
 */
data class FullSetupUiState(
    val step: FullSetupStep = FullSetupStep.EnterCode,
    val manualCode: String = "",
    val setupUrl: String = "",
    val loginSuccessPayload: String = "",
    val preview: FullSetupPreview? = null,
    val storeExpectedPreview: FullSetupPreview? = null,
    val replacementRequiresReprovision: Boolean = false,
    val hardAppLockMessage: String? = null,
    val counters: List<FullSetupCounter> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val success: String? = null
)

/**
 * Suspending provisioning operations. A code or a login payload is redeemed into a preview, the
 * preview is stored and confirmed for a counter, and then registration is completed.
 */
interface FullSetupProvisioningClient {
    suspend fun redeemSetupCode(setupCode: String): FullSetupPreview
    suspend fun redeemLoginSuccessPayload(payload: String? = null, setupUrl: String? = null): FullSetupPreview
    suspend fun storeAndConfirm(preview: FullSetupPreview, counterId: String): FullSetupUiState
    suspend fun completeRegistration(selectedCounterId: String?, pinConfigured: Boolean): FullSetupUiState
}

/**
 * In-memory client with no network access. Every result is built from the fixed counter list and
 * samplePreview.
 */
class FullSetupProvisioningClientMock : FullSetupProvisioningClient {
    private val counters = listOf(
        FullSetupCounter("cnt-1", "Counter 1", "Available", BrandTeal),
        FullSetupCounter("cnt-2", "Counter 2", "Available", BrandAmber),
        FullSetupCounter("cnt-3", "Counter 3", "Available", Color(0xFF7C3AED))
    )

    override suspend fun redeemSetupCode(setupCode: String): FullSetupPreview {
        // A blank code falls back to a fixed sample code. "expired" in any letter case, for
        // example "EXPIRED", gives the Error state. The setupId embeds the current time in
        // milliseconds.
        return samplePreview(
            code = setupCode.ifBlank { "RP-SETUP-7K2M-9QF4" },
            setupId = "setup-manual-${System.currentTimeMillis()}",
            previewState = if (setupCode.equals("expired", ignoreCase = true)) FullSetupPreviewState.Error else FullSetupPreviewState.LockedForDevice
        )
    }

    override suspend fun redeemLoginSuccessPayload(payload: String?, setupUrl: String?): FullSetupPreview {
        // A null payload becomes an empty string. Lower-casing makes the "expired" check
        // case-insensitive.
        val brand = (payload ?: "").lowercase()
        return samplePreview(
            code = "RP-SETUP-QR4",
            setupId = "setup-login-${System.currentTimeMillis()}",
            previewState = if (brand.contains("expired")) FullSetupPreviewState.Error else FullSetupPreviewState.LockedForDevice
        )
    }

    /**
     * The success text names the preview's deviceLabel, and the returned counter list is the
     * mock's full list.
     */
    override suspend fun storeAndConfirm(preview: FullSetupPreview, counterId: String): FullSetupUiState = FullSetupUiState(
        step = FullSetupStep.RegistrationInProgress,
        preview = preview,
        counters = counters,
        success = "Secrets stored and confirmed for ${preview.deviceLabel}."
    )

    override suspend fun completeRegistration(selectedCounterId: String?, pinConfigured: Boolean): FullSetupUiState {
        // A null or unknown id falls back to "General Counter". Example: "cnt-2" gives "Registered
        // successfully to Counter 2 with PIN configured." when a PIN was set.
        val counterName = counters.firstOrNull { it.id == selectedCounterId }?.name ?: "General Counter"
        return FullSetupUiState(
            step = FullSetupStep.Done,
            counters = counters,
            success = "Registered successfully to $counterName with PIN ${if (pinConfigured) "configured" else "skipped"}."
        )
    }

    /**
     * Every sample preview has the same shop, branch, device and expiry labels; only the id,
     * token, masked code and state vary.
     */
    private fun samplePreview(code: String, setupId: String, previewState: FullSetupPreviewState) = FullSetupPreview(
        setupId = setupId,
        setupToken = "sealed:$setupId",
        shopName = "Sample Pharmacy",
        branchName = "Main Counter Hub - BKK",
        maskedCode = maskCode(code),
        expiresLabel = "10 mins",
        deviceLabel = "Demo Counter A",
        previewState = previewState
    )
}

/**
 * Card body for the preview stage. It shows the shop heading with a language badge, a banner when
 * the error is "preview-changed", the shop, branch and device rows, a counter chip, and Back and
 * Start buttons that are both disabled while busy.
 */
@Composable
fun FullSetupPreview(
    state: SetupUiState,
    shopName: String,
    branchName: String,
    deviceLabel: String,
    icon: (@Composable () -> Unit)?,
    badgeText: String,
    counter: FullSetupCounter?,
    onBack: () -> Unit,
    onConfirm: () -> Unit
) {
    Surface {
        Column(
            modifier = Modifier.padding(32.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (icon != null) {
                    icon()
                } else {
                    Icon(
                        Icons.Default.Storefront,
                        contentDescription = null,
                        modifier = Modifier.size(60.dp),
                        tint = FullTeal
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        stringResource(R.string.fullsetup_right_shop),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    // RoundedCornerShape(50) means 50 percent corners, which gives the badge a
                    // pill shape.
                    Surface(shape = RoundedCornerShape(50), color = Color(0xFFEDF4F1)) {
                        Text(
                            badgeText,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color(0xFF587068)
                        )
                    }
                }
            }
            // The stored preview no longer matches what the server returned
            if (state.error == "preview-changed") {
                FullSetupBanner(
                    stringResource(R.string.fullsetup_preview_changed_title),
                    stringResource(R.string.fullsetup_preview_changed)
                )
            }
            PreviewRow(stringResource(R.string.fullsetup_shop), shopName)
            PreviewRow(stringResource(R.string.fullsetup_branch), branchName)
            PreviewRow(stringResource(R.string.fullsetup_device), deviceLabel)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.fullsetup_counter), modifier = Modifier.weight(0.35f))
                // The chip uses the counter's accent, or FullTeal, at 12% alpha for its fill and
                // at full strength for its text. A null counter leaves the chip's text empty.
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = (counter?.accent ?: FullTeal).copy(alpha = 0.12f)
                ) {
                    Text(
                        counter?.name ?: "",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = counter?.accent ?: FullTeal,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp).automationId("btnProvisionBack"),
                    enabled = !state.busy
                ) {
                    Text(stringResource(R.string.fullsetup_back))
                }
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1.6f).heightIn(min = 56.dp).automationId("btnConfirmProvision"),
                    enabled = !state.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = FullTeal)
                ) {
                    // The start label is formatted with the counter name, or with an empty string
                    // when there is no counter.
                    Text(stringResource(R.string.fullsetup_start_counter, counter?.name ?: ""))
                }
            }
        }
    }
}

/**
 * Normalizes a code to the form RP-SETUP-XXXX-XXXX. Example: "rp setup 7k2m-9qf4" loses its dashes
 * and spaces to become "RPSETUP7K2M9QF4", then drops the prefix to "7K2M9QF4" and becomes
 * "RP-SETUP-7K2M-9QF4". The body is cut to 8 characters, a short body such as "ABC" gives
 * "RP-SETUP-ABC", and an input with nothing left returns raw unchanged.
 */
fun formatSetupCode(raw: String): String {
    val clean = raw.replace("-", "").uppercase().filterNot { it.isWhitespace() }
    val body = if (clean.startsWith("RPSETUP")) clean.drop(7) else clean
    val groups = body.take(8).chunked(4).filter { it.isNotEmpty() }
    return if (groups.isEmpty()) raw else "RP-SETUP-${groups.joinToString("-")}"
}

/**
 * Keeps the first dash-separated part and replaces every other part with four bullets. Example:
 * "RP-SETUP-7K2M-9QF4" becomes "RP-••••-••••-••••". An input with no dash is returned whole.
 */
fun maskCode(code: String): String {
    val parts = code.split("-")
    return parts.mapIndexed { index, part ->
        if (index == 0) part else "••••"
    }.joinToString("-")
}

/**
 * Only spaces are removed before the case-insensitive search, and the first match wins. Example:
 * "Code: rp-setup-7k2m-9qf4 thanks" matches "rp-setup-7k2m-9qf4" and formats to
 * "RP-SETUP-7K2M-9QF4". With no match, the whole paste goes to formatSetupCode.
 */
fun extractSetupCodeFromManualPaste(paste: String): String {
    val match = Regex("(RP-SETUP-[A-Z0-9]{4}-[A-Z0-9]{4}|RPSETUP[A-Z0-9]{8})", RegexOption.IGNORE_CASE)
        .find(paste.replace(" ", ""))
    return formatSetupCode(match?.value ?: paste)
}

/**
 * Prefers the setupCode parameter, then manualCode, then the trimmed payload itself. Example:
 * "...?setupCode=7k2m9qf4&x=1" gives "RP-SETUP-7K2M-9QF4".
 */
fun extractSetupCodeFromQrPayload(payload: String): String {
    val decoded = decodeGarnevelSetupPayload(payload)
    return formatSetupCode(
        decoded["setupCode"]
            ?: decoded["manualCode"]
            ?: payload.trim()
    )
}

/**
 * Returns null when the payload has no setupId parameter.
 */
fun extractSetupIdFromDeepLink(deepLink: String): String? {
    val decoded = decodeGarnevelSetupPayload(deepLink)
    return decoded["setupId"]
}

/**
 * substringAfter with raw as its default means a string without '?' is parsed whole, so "a=1&b=2"
 * also yields a map.
 */
fun decodeGarnevelSetupPayload(raw: String): Map<String, String> = raw
    .substringAfter("?", raw)
    .split("&")
    .mapNotNull {
        // limit = 2 keeps any further '=' inside the value. Pieces with no '=' are dropped, and
        // for a repeated key toMap keeps the last value.
        val parts = it.split("=", limit = 2)
        if (parts.size != 2) null else parts[0] to parts[1]
    }
    .toMap()
    .mapValues {
        // Only values are percent-decoded; keys are used exactly as written.
        Uri.decode(it.value)
    }

// A label-and-value preview row and the full setup opening screen,
// which shows a counter sweep animation.

@Composable private fun PreviewRow(label: String, value: String) {
    // The 35/65 weight split matches the 0.35 label weight in the preview's counter row, so all
    // the labels line up.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, modifier = Modifier.weight(0.35f), color = Color(0xFF587068))
        Text(value, modifier = Modifier.weight(0.65f), fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Entry animation for the SettingUp and Complete stages. An accent-coloured layer grows from the
 * left edge across the FullTeal background over 650ms, under a spinner and a line of text. When
 * stillSettingUp is set, the still-waiting title replaces the opening message for the shop.
 */
@Composable
fun FullSetupOpening(shop: String, accent: Color, stillSettingUp: Boolean = false) {
    // entered starts false and is set true in the first effect, so the sweep animates from 0 to 1
    // instead of appearing full. The state is plain remember, so the sweep replays whenever this
    // page enters the composition again.
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered = true }
    val counterSweep by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(650),
        label = "counterSweep",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FullTeal),
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxWidth takes the animated fraction. Example: halfway through, at 0.5, the accent
        // layer covers the left half.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(counterSweep)
                .background(accent)
                .align(Alignment.CenterStart),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(
                if (stillSettingUp) stringResource(R.string.fullsetup_still_title)
                else stringResource(R.string.fullsetup_opening, shop),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

// Title and body for a provisioning refusal, or null when the error is not one
// of the refusals this screen explains.
@Composable
private fun fullRefusal(error: String, mode: String?): Pair<String, String>? {
    // "lite-device-link" is mapped directly to the Lite refusal; every other string goes through
    // SetupCodeErrors.refusal. A null result means there is no refusal to explain.
    val code = when (error) {
        "lite-device-link" -> ProvisionRefusalCode.LiteDeviceCode
        else -> SetupCodeErrors.refusal(error)
    } ?: return null
    // Only these four codes produce copy; any other refusal code returns null, so the screen
    // treats it as an ordinary error.
    val titleRes = when (code) {
        ProvisionRefusalCode.LiteDeviceCode -> R.string.fullsetup_lite_title
        ProvisionRefusalCode.StockToolCode -> R.string.fullsetup_stock_title
        ProvisionRefusalCode.KdsCode -> R.string.fullsetup_kds_title
        ProvisionRefusalCode.NotAFullCounter -> R.string.fullsetup_other_title
        else -> return null
    }
    // Counter mode named alongside the refusal, if it is a known one.
    val modeRes = when (mode?.lowercase()) {
        "waiter" -> R.string.fullsetup_mode_waiter
        "stall" -> R.string.fullsetup_mode_stall
        "campurwaiter", "mixedricewaiter" -> R.string.fullsetup_mode_campur
        else -> null
    }
    // A known counter mode turns the not-a-full-counter refusal into mode-specific copy. Example:
    // mode "MixedRiceWaiter" lower-cases to "mixedricewaiter" and selects the campur mode name for
    // both title and body.
    if (code == ProvisionRefusalCode.NotAFullCounter && modeRes != null) {
        val modeName = stringResource(modeRes)
        return stringResource(R.string.fullsetup_mode_title, modeName) to
            stringResource(R.string.fullsetup_mode_body, modeName)
    }
    // In all other cases the body is provisionRefusalText for the raw error, or the generic body
    // when that returns null.
    return stringResource(titleRes) to (provisionRefusalText(error)
        ?: stringResource(R.string.fullsetup_other_body))
}

// Operator-facing copy for a setup error code, with the generic error as the last fallback.
@Composable
fun fullSetupError(error: String): String = when (error) {
    "failed" -> stringResource(R.string.fullsetup_generic_error)
    "retry-pending" -> stringResource(R.string.fullsetup_still_body)
    "code-rejected" -> stringResource(R.string.fullsetup_code_error)
    "save-failed", "host-save-failed" -> stringResource(R.string.fullsetup_save_error)
    "preview-changed" -> stringResource(R.string.fullsetup_preview_changed)
    "host-unavailable" -> stringResource(R.string.fullsetup_counter_unavailable)
    "full-plan-required" -> stringResource(R.string.fullsetup_plan_error)
    "insecure" -> stringResource(R.string.launch_error_insecure)
    "unreachable" -> stringResource(R.string.setup_unreachable)
    "bad-link" -> stringResource(R.string.launch_error_bad_link)
    "no-code" -> stringResource(R.string.fullsetup_missing)
    "setup-in-progress" -> stringResource(R.string.fullsetup_in_progress)
    else -> provisionRefusalText(error)
        ?: tooManyCodesText(error)
        ?: stringResource(R.string.fullsetup_generic_error)
}

// Shown when this device is already paired to a counter: keep the current one or unpair it.
@Composable
fun FullSetupPaired(
    currentCounter: String,
    incomingCounter: String? = null,
    onKeep: () -> Unit,
    onUnpair: () -> Unit,
    currentAccent: Color = FullTeal,
    incomingAccent: Color? = null,
    guidance: String? = null,
    checking: Boolean = false,
) {
    // Forwards to the internal overload, mapping currentCounter to deviceName, guidance to
    // subtitle, incomingCounter to deviceLabel, checking to loading, currentAccent to
    // heroBackground and incomingAccent to heroColor.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5FAF7))
            .systemBarsPadding(),
    ) { FullSetupPaired(currentCounter, guidance, incomingCounter, checking, onKeep, onUnpair, currentAccent, incomingAccent) }
}

/**
 * Layout for an already-paired device. A Paired hero sits beside the content at 760dp and wider,
 * and above it on narrower screens. The content is a banner plus Keep and Unpair buttons that call
 * onKeep and onUnpair and are named after deviceName.
 */
@Composable
internal fun FullSetupPaired(
    deviceName: String,
    subtitle: String?,
    deviceLabel: String?,
    loading: Boolean,
    onKeep: () -> Unit,
    onUnpair: () -> Unit,
    heroBackground: Color,
    heroColor: Color?,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wide screens show the hero beside the content, narrow ones above it.
        val wide = maxWidth >= 760.dp
        // The content scrolls on its own only in the wide Row; the narrow branch scrolls the whole
        // Column instead, so two vertical scrolls are never nested.
        val content: @Composable (Modifier) -> Unit = { m ->
            Column(
                m.then(if (wide) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(if (wide) 48.dp else 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.fullsetup_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge,
                )
                Spacer(Modifier.height(28.dp))
                // Body order: an explicit subtitle first, then the known text naming deviceLabel
                // and deviceName, then the unknown text when both are null.
                FullSetupBanner(
                    title = stringResource(R.string.fullsetup_paired_title, deviceName),
                    body = subtitle ?: deviceLabel?.let {
                        stringResource(R.string.fullsetup_paired_known, it, deviceName)
                    } ?: stringResource(R.string.fullsetup_paired_unknown),
                )
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())

                Spacer(Modifier.height(24.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = onKeep,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .automationId("btnKeepCounter"),
                    ) { Text(stringResource(R.string.fullsetup_keep, deviceName)) }
                    Button(
                        onClick = onUnpair,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .automationId("btnUnpairCounter"),
                        colors = ButtonDefaults.buttonColors(containerColor = FullTeal),
                    ) { Text(stringResource(R.string.fullsetup_unpair, deviceName)) }
                }
            }
        }
        if (wide) {
            Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                // heroBackground becomes SetupHero's accent and heroColor its overlay; the
                // gradient behind them is fixed by the Paired illustration.
                SetupHero(
                    Modifier
                        .weight(0.42f)
                        .fillMaxHeight(),
                    SetupIllustration.Paired,
                    heroBackground,
                    heroColor,
                )
                content(Modifier.weight(0.58f).fillMaxHeight())
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                Arrangement.Top,
                Alignment.Start,
            ) {
                SetupHero(
                    Modifier
                        .fillMaxWidth()
                        .height(190.dp),
                    SetupIllustration.Paired,
                    heroBackground,
                    heroColor,
                )
                content(Modifier.fillMaxWidth())
            }
        }
    }
}
