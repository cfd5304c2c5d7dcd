/*
 * Draws a counter terminal's cashier PIN sign-in screen, with store and terminal identity on one
 * side and a PIN keypad with a status line on the other. CounterCashierPinScreen keeps no PIN or
 * lockout state itself. Those values arrive as parameters, and key presses leave through onDigit,
 * onBackspace and onClear for the caller to apply and feed back. At 720dp width or more it splits
 * into two panes, and below that it stacks them in one scrolling column. Keys are sized from the
 * height left under the update and sync banners. PinEntryPane chooses one status message by a
 * fixed precedence, and PinDots shows how many digits are entered.
 */
package com.garnevel.core.posui.cashier

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.ui.UpdateBanner
import com.garnevel.core.appupdate.ui.UpdateReminderHost
import com.garnevel.core.designsystem.components.DemoSignInSlot
import com.garnevel.core.designsystem.components.KIOSK_KEY_GAP
import com.garnevel.core.designsystem.components.KIOSK_KEY_HEIGHT
import com.garnevel.core.designsystem.components.KioskCorner
import com.garnevel.core.designsystem.components.KioskKeypad
import com.garnevel.core.designsystem.components.KioskKeypadTags
import com.garnevel.core.designsystem.components.rememberAppVersionLabel
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.OpenTillLocation
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Height set aside for the PIN pane's non-key content (title, status, dots, hint) when the key
 * height is derived in the wide and tall layouts.
 */
private val PIN_CHROME = 200.dp
/**
 * Smallest key height the derived value may shrink to. The narrow layout uses this plus 8dp as a
 * fixed key height, because that layout scrolls.
 */
private val MIN_PIN_KEY = 56.dp

@Composable
fun CounterCashierPinScreen(
    orgName: String, storeName: String, storeCode: String, terminalName: String, pinLength: Int,
    pinError: Boolean,
    tillOpenElsewhere: Boolean,
    locked: Boolean, lockoutSecondsRemaining: Int,
    failedAttempts: Int, triesLeft: Int,
    busy: Boolean,
    updateController: UpdateController,
    onDigit: (String) -> Unit, onBackspace: () -> Unit, onClear: () -> Unit,
    modifier: Modifier = Modifier,
    syncState: CashierSyncUiState = CashierSyncUiState(),
    rosterState: CashierRosterState = CashierRosterState(),
    onSyncRequested: () -> Unit = {},
    onManagerTools: (() -> Unit)? = null,
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
    brandMark: (@Composable () -> Unit)? = null,
    brandName: String? = null,
    launchSignIn: (suspend () -> String)? = null,
    openFailed: Boolean = false,
    openTillLocation: OpenTillLocation? = null,
) {
    // Read during composition so the brand-name fallback below can load the app label. Lifecycle
    // events drive the sync request.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The resume observer is registered once per lifecycle owner. Wrapping the callback lets that
    // observer always call the newest onSyncRequested without removing and re-adding itself when
    // the caller passes a new lambda.
    val currentOnSyncRequested by rememberUpdatedState(onSyncRequested)

    // Receives the optional launchSignIn source, the digit and clear callbacks, and a flag that is
    // true only when the screen is not busy, not locked and the roster is ready.
    LaunchSignInEffect(launchSignIn, !busy && !locked && rosterState.ready, onDigit, onClear)
    DisposableEffect(lifecycleOwner) {
        // Request a roster sync each time the screen comes back to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The lifecycle registry also replays ON_RESUME to an observer added while the
                // owner is already resumed, so a sync is requested on first composition too, not
                // only on later returns.
                currentOnSyncRequested()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal, a disposed screen's observer would keep firing sync requests on later
        // resumes.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // A caller-supplied brandName wins. Otherwise the application label is loaded once per context
    // instead of on every recomposition.
    val displayBrandName = brandName ?: remember(context) {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    }
    // An empty composable stands in for a missing mark, so the identity pane can call mark()
    // without a null check.
    val resolvedBrandMark: @Composable () -> Unit = brandMark ?: {}

    // The demo sign-in slot is always placed and receives the roster loader even when it is null.
    // The manager tools button appears only when a callback was supplied.
    val toolPane: (@Composable () -> Unit) = {
        DemoSignInSlot(
            roster = demoRoster,
            onDigit = onDigit,
            onClear = onClear,
            modifier = Modifier.padding(end = 8.dp),
        )
        if (onManagerTools != null)
            ManagerToolsButton(onClick = onManagerTools)
    }

    // Both layouts share one argument list through this lambda and differ only in the modifier and
    // the key height they pass.
    val pinPane: @Composable (Modifier, Dp) -> Unit = { m, keyH ->
        PinEntryPane(pinLength, rosterState, pinError, tillOpenElsewhere, openTillLocation, openFailed, locked, lockoutSecondsRemaining, failedAttempts, triesLeft, busy, onDigit, onBackspace, onClear, keyH, m)
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            // These banners sit above the BoxWithConstraints. Because Column hands later children
            // only the remaining height, the maxHeight used for key sizing already excludes them.
            UpdateReminderHost(updateController)
            UpdateBanner(updateController)
            CashierSyncPanel(state = syncState, onRetry = onSyncRequested)
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // wide chooses two panes versus one stacked column. compact only tightens gaps and
                // hides the greeting and date in the wide layout.
                val wide = maxWidth >= 720.dp
                val compact = maxHeight < 720.dp
                val gap = if (compact) 20.dp else 40.dp
                // Fit four key rows into the height left after padding, chrome and the gaps between rows.
                val keyHeight = ((maxHeight - gap * 2 - PIN_CHROME - KIOSK_KEY_GAP * 3) / 4).coerceIn(MIN_PIN_KEY, KIOSK_KEY_HEIGHT)
                if (wide) {
                    Row(Modifier.fillMaxSize()) {
                        // The identity side takes 42% of the width on a background blended 55% of
                        // the way from the screen background toward the surface colour.
                        val side = Modifier
                            .weight(0.42f)
                            .fillMaxHeight()
                            .background(lerp(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.surface, 0.55f))
                            .padding(horizontal = gap, vertical = gap)
                        CounterIdentityPane(displayBrandName, resolvedBrandMark, toolPane, orgName, storeName, storeCode, terminalName, compact, side)
                        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        // The remaining 58% centres the PIN pane, which is capped at 420dp wide so
                        // keys stay a usable size on very wide screens.
                        Box(Modifier.weight(0.58f).fillMaxHeight().padding(gap), contentAlignment = Alignment.Center) {
                            pinPane(Modifier
                                .widthIn(max = 420.dp)
                                .fillMaxWidth(), keyHeight)
                        }
                    }
                } else {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The stacked layout always passes compact = true, so greeting and date
                        // never show here, whatever the height.
                        CounterIdentityPane(displayBrandName, resolvedBrandMark, toolPane, orgName, storeName, storeCode, terminalName, true, Modifier.fillMaxWidth())
                        pinPane(Modifier
                            .widthIn(max = 420.dp)
                            .fillMaxWidth(), MIN_PIN_KEY + 8.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun ManagerToolsButton(onClick: () -> Unit) {
    // A fixed 48dp circular outlined surface hosts the tools button. Its automation id lets UI
    // tests find it.
    Surface(
        modifier = Modifier.size(48.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.automationId("btnManagerTools"),
        ) {
        }
    }
}

@Composable
private fun CounterIdentityPane(
    appName: String,
    mark: @Composable () -> Unit,
    tools: @Composable () -> Unit,
    orgName: String,
    storeName: String,
    storeCode: String,
    terminalName: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The pane scrolls on its own, so long names on a short wide screen scroll inside the left
    // column instead of being clipped.
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            mark()
            Text(
                text = appName.uppercase(Locale.ROOT),
                modifier = Modifier
                    .weight(1f)
                    .automationId("counterBrandName"),
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.1.sp, style = MaterialTheme.typography.labelLarge,
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            tools()
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (!compact) {
                // The greeting uses the current hour read at composition time. It changes only
                // when this text recomposes, not on a timer.
                Text(stringResource(greetingFor(LocalTime.now().hour)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
            }
            Text(
                text = orgName.ifBlank { storeName }.ifBlank { PLACEHOLDER },
                fontWeight = FontWeight.ExtraBold,
                style = if (compact) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.displaySmall,
            )
            if (!compact) {
                val locale = LocalConfiguration.current.locales[0]
                // The formatted date is cached per locale. It is computed again only when the
                // locale changes or the pane re-enters composition.
                val date = remember(locale) { LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)) }
                Text(date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .automationId("storeTerminalCard"),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // Blank parts are dropped and duplicates merged. For example, ("Main", "014") gives
            // "Main · 014", ("Main", "Main") gives "Main", and two blanks give the placeholder.
            val storeValue = listOf(storeName, storeCode).filter { it.isNotBlank() }.distinct().joinToString(" · ").ifBlank { PLACEHOLDER }
            val terminalValue = terminalName.ifBlank { PLACEHOLDER }

            Column {
                // Min intrinsic height makes the row as tall as its taller field, so the vertical
                // divider spans the full row.
                Row(Modifier.height(IntrinsicSize.Min)) {
                    MetaField(R.string.cashier_label_store, storeValue, Modifier.weight(1f), valueTag = "counterStoreName")
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MetaField(R.string.cashier_label_terminal, terminalValue, Modifier.weight(1f), valueTag = "counterTerminalName")
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(Modifier.height(IntrinsicSize.Min)) {
                    // The PIN field shows a fixed localized label and has no automation tag,
                    // unlike the other three.
                    MetaField(R.string.cashier_label_pin, stringResource(R.string.cashier_six_digits), Modifier.weight(1f))
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MetaField(R.string.cashier_label_app, rememberAppVersionLabel(), Modifier.weight(1f), valueTag = "appVersion")
                }
            }
        }
    }
}

/**
 * Boundaries are exclusive on the upper side: hour 11 is morning, 12 to 17 is afternoon, and 18 to
 * 23 is evening.
 */
private fun greetingFor(hour: Int) = when {
    hour < 12 -> R.string.cashier_greeting_morning
    hour < 18 -> R.string.cashier_greeting_afternoon
    else -> R.string.cashier_greeting_evening
}

@Composable
private fun MetaField(@StringRes labelRes: Int, value: String, modifier: Modifier = Modifier, valueTag: String? = null) {
    Column(
        modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(labelRes), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.9.sp, style = MaterialTheme.typography.labelSmall)
        // The value gets an automation id only when a tag is given, otherwise a plain Modifier.
        Text(value, modifier = valueTag?.let { Modifier.automationId(it) } ?: Modifier, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun PinEntryPane(
    pinLength: Int,
    rosterState: CashierRosterState,
    pinError: Boolean, tillOpenElsewhere: Boolean, openTillLocation: OpenTillLocation?,
    openFailed: Boolean, locked: Boolean, lockoutSecondsRemaining: Int,
    failedAttempts: Int, triesLeft: Int, busy: Boolean,
    onDigit: (String) -> Unit, onBackspace: () -> Unit, onClear: () -> Unit,
    keyHeight: Dp,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.cashier_enter_your_pin), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
                // The chip shows only for 1 to 4 failed attempts. At 0 nothing has failed, and at
                // 5 or more it is hidden. The count shown is the caller's triesLeft, not derived
                // here.
                if (failedAttempts in 1..<CASHIER_MAX_ATTEMPTS) {
                    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.errorContainer) {
                        Text(stringResource(R.string.cashier_tries_left, triesLeft), modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .automationId("pinTriesLeft"), color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            // hasError is worked out apart from the message choice below, so the text turns
            // error-coloured whenever any of these four flags is set, even while a roster message
            // is displayed.
            val hasError = locked || pinError || tillOpenElsewhere || openFailed
            // Precedence runs: roster not ready, then locked, till open elsewhere, open failed,
            // invalid PIN, and finally the ready hint. Only the first matching case is shown.
            val statusText = when {
                !rosterState.ready -> stringResource(
                    when {
                        // An unavailable roster outranks tapExplained. Any other not-ready phase
                        // shows the syncing message unless a tap has been explained.
                        rosterState.phase == CashierRosterPhase.Unavailable -> R.string.cashier_roster_unavailable
                        rosterState.tapExplained -> R.string.cashier_roster_tap_wait
                        else -> R.string.cashier_roster_syncing
                    },
                )

                // The remaining lockout seconds are inserted into the text. It updates only when
                // the caller recomposes with a new count.
                locked -> stringResource(R.string.cashier_locked_retry, lockoutSecondsRemaining)
                tillOpenElsewhere -> {
                    // Blank names count as missing. For example, device "Till 2" with branch ""
                    // picks the device-only message, and both missing picks the unknown-location
                    // message.
                    val deviceName = openTillLocation?.deviceName?.takeIf { it.isNotBlank() }
                    val branchName = openTillLocation?.branchName?.takeIf { it.isNotBlank() }
                    when {
                        deviceName != null && branchName != null -> stringResource(R.string.cashier_till_elsewhere_named, deviceName, branchName)
                        deviceName != null -> stringResource(R.string.cashier_till_elsewhere_device, deviceName)
                        branchName != null -> stringResource(R.string.cashier_till_elsewhere_branch, branchName)
                        else -> stringResource(R.string.cashier_till_elsewhere_unknown)
                    }
                }

                openFailed -> stringResource(R.string.cashier_open_failed)
                pinError -> stringResource(R.string.cashier_invalid_pin)
                else -> stringResource(R.string.cashier_pin_ready_hint)
            }
            Text(
                text = statusText,
                modifier = Modifier.automationId("pinStatus"),
                color = if (hasError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (hasError) FontWeight.Bold else FontWeight.SemiBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The dot count comes straight from pinLength, and the error flag turns the dots to the
        // error colour.
        PinDots(pinLength, pinError)

        val deleteDigit = stringResource(R.string.cashier_delete_digit)
        val clearLabel = stringResource(R.string.cashier_clear)
        val clearPinDescription = stringResource(R.string.cashier_clear_pin)
        // While the roster is not ready the digit keys stay enabled even if locked or busy. Once
        // it is ready they need both not locked and not busy.
        val digitsEnabled = !rosterState.ready || (!locked && !busy)
        // Erasing likewise stays enabled until the roster is ready, and after that only when at
        // least one digit is entered.
        val clearEnabled = !rosterState.ready || pinLength > 0
        // The bottom-left key is a Clear corner wired to onClear, and backspace goes to
        // onBackspace. Both reach the caller, which owns the entered digits.
        KioskKeypad(
            onDigit = onDigit, onBackspace = onBackspace,
            backspaceDescription = deleteDigit, modifier = Modifier.fillMaxWidth(),
            corner = KioskCorner.Clear, cornerLabel = clearLabel, cornerDescription = clearPinDescription, onCorner = onClear,
            enabled = digitsEnabled,
            canErase = clearEnabled,
            keyHeight = keyHeight,
            tags = KioskKeypadTags.pin,
        )

        // This hint shows in every state, including lockout and errors.
        Text(stringResource(R.string.cashier_pin_offline_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun PinDots(filled: Int, error: Boolean) {
    val filledColor = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    val borderColor = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline
    // The spoken description caps the count at 6, so a longer pinLength still reads as six of six.
    val progress = stringResource(R.string.cashier_pin_progress, filled.coerceAtMost(6), 6)
    Row(
        Modifier
            .height(24.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = progress
            },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dots with index below filled are solid and the rest are outlined. With filled = 3, dots
        // 0 to 2 are filled and 3 to 5 are rings.
        repeat(6) { i ->
            Box(Modifier
                .size(20.dp)
                .clip(CircleShape)
                .then(if (i < filled) Modifier.background(filledColor) else Modifier.border(2.dp, borderColor, CircleShape)))
        }
    }
}

/**
 * Public so other code can share it. Here it is the exclusive upper bound for showing the
 * tries-left chip.
 */
const val CASHIER_MAX_ATTEMPTS: Int = 5
/**
 * Shown whenever an identity value, such as organisation, store or terminal, is blank after its
 * fallbacks.
 */
private const val PLACEHOLDER = "—"
