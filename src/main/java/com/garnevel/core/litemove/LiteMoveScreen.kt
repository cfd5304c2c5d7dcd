package com.garnevel.core.litemove

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The move invite as a bottom sheet; dismissing it counts as "later". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LiteMoveSheet(
    appName: String,
    oldIcon: Painter,
    onMove: () -> Unit,
    onLater: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onLater, containerColor = MoveColors.Ground) {
        SheetContent(appName, oldIcon, onMove, onLater)
    }
}

/** The invite itself: the move art, what moving means for [appName], and move / later. */
@Composable
internal fun SheetContent(
    appName: String,
    oldIcon: Painter,
    onMove: () -> Unit,
    onLater: () -> Unit,
) {
    val artDescription = stringResource(R.string.lm_sheet_art)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SheetArt(oldIcon, Modifier.semantics { contentDescription = artDescription })
        Text(
            stringResource(R.string.lm_sheet_body, appName),
            color = MoveColors.Ink,
            fontSize = 16.sp,
        )
        Button(
            onClick = onMove,
            modifier = Modifier.fillMaxWidth().testTag("liteMoveSheetMove"),
            colors = ButtonDefaults.buttonColors(containerColor = MoveColors.primary),
        ) {
            Text(stringResource(R.string.lm_move), fontWeight = FontWeight.Bold)
        }
        TextButton(
            onClick = onLater,
            modifier = Modifier.testTag("liteMoveSheetLater"),
            content = laterTextButtonContent,
        )
    }
}

/**
 * The move screen: sends the sales still waiting, takes the owner PIN, gets a move code and opens
 * Khai-D Lite (or its store page) with it. A null [pendingSales] count is reported as sales that
 * could not be checked.
 */
@Composable
internal fun LiteMoveScreen(
    appName: String,
    oldIcon: Painter,
    api: MoveApi,
    pendingSales: suspend () -> Int?,
    sendPending: suspend () -> Unit,
    onBack: () -> Unit,
    launcher: MoveLauncher? = null,
    shopName: String? = null,
    deviceName: String? = null,
) {
    val context = LocalContext.current
    val controller = remember(api) {
        MoveController(
            api = api,
            pendingSales = { checkNotNull(pendingSales()) { "Pending sales are unknown" } },
            sendPending = sendPending,
            launcher = launcher ?: AndroidMoveLauncher(context),
            fromPackage = context.packageName,
            shopName = shopName,
            deviceName = deviceName,
        )
    }
    val state by controller.state.collectAsState()
    var pinInput by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Sales are checked (and sent) once when the screen opens.
    LaunchedEffect(controller) { controller.syncSales() }
    // A shown code is expired on time, so the user is never sent off with a dead one.
    val code = state.moveCode
    LaunchedEffect(code) {
        if (code == null) return@LaunchedEffect
        val wait = Duration.between(java.time.Instant.now(), code.expiresAt).toMillis()
        if (wait > 0) delay(wait)
        controller.expireCode()
    }

    Column(Modifier.fillMaxSize().background(MoveColors.Ground)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("liteMoveBack"), content = backIcon)
        }
        MoveContent(
            shortName = appName,
            icon = oldIcon,
            state = state,
            pinInput = pinInput,
            onPinInputChange = { pinInput = it.filter { c -> c in '0'..'9' }.take(6) },
            onValidatePin = { scope.launch { controller.move(pinInput) } },
            onCheckForSale = { scope.launch { controller.syncSales() } },
            onCancel = onBack,
        )
    }
}

/** The body of the move screen for one [state]; every action is handed to the caller. */
@Composable
internal fun MoveContent(
    shortName: String,
    icon: Painter,
    state: MoveState,
    pinInput: String,
    onPinInputChange: (String) -> Unit,
    onValidatePin: () -> Unit,
    onCheckForSale: () -> Unit,
    onCancel: () -> Unit,
) {
    val artDescription = stringResource(R.string.lm_sales_art)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SalesArt(icon, Modifier.semantics { contentDescription = artDescription })
        Text(shortName, color = MoveColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // Sales: how many are sent, how many still wait.
        val pending = state.pending
        Text(
            when {
                pending == null -> stringResource(R.string.lm_sales_check_needed)
                pending == 0 -> stringResource(R.string.lm_sales_sent)
                else -> pluralStringResource(R.plurals.lm_pending_count, pending, pending)
            },
            color = MoveColors.Ink,
            modifier = Modifier.testTag("liteMoveSales"),
        )
        if (state.total > 0) {
            Text(stringResource(R.string.lm_sales_count, state.sent, state.total), color = MoveColors.Muted)
        }

        state.work?.let { work ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(Modifier.padding(2.dp), color = MoveColors.primary, strokeWidth = 2.dp)
                Text(
                    stringResource(
                        when (work) {
                            MoveWork.CheckingSales -> R.string.lm_checking
                            MoveWork.SendingSales -> R.string.lm_sending
                            MoveWork.CreatingCode -> R.string.lm_verifying
                            MoveWork.Opening -> R.string.lm_opening
                        },
                    ),
                    color = MoveColors.Muted,
                )
            }
        }

        state.problem?.let { problem ->
            Text(
                stringResource(
                    when (problem) {
                        MoveProblem.PendingSales -> R.string.lm_pending_error
                        MoveProblem.SalesUnavailable -> R.string.lm_sync_error
                        MoveProblem.InvalidPin -> R.string.lm_pin_error
                        MoveProblem.OwnerPin -> R.string.lm_owner_error
                        MoveProblem.Connection -> R.string.lm_connection_error
                        MoveProblem.Service -> R.string.lm_service_error
                        MoveProblem.StoreUnavailable -> R.string.lm_store_error
                        MoveProblem.CodeExpired -> R.string.lm_expired_error
                    },
                ),
                color = MoveColors.primary,
                modifier = Modifier.testTag("liteMoveProblem"),
            )
        }
        if (state.canRetrySales) {
            TextButton(
                onClick = onCheckForSale,
                modifier = Modifier.testTag("liteMoveRetry"),
                content = retryTextButtonContent,
            )
        }

        // Owner PIN, once every sale is sent and no code is held yet.
        if (state.pinStepActive) {
            Text(stringResource(R.string.lm_owner_pin), color = MoveColors.Ink, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = pinInput,
                onValueChange = onPinInputChange,
                label = { Text(stringResource(R.string.lm_enter_pin)) },
                supportingText = { Text(stringResource(R.string.lm_pin_digits)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                enabled = state.work == null,
                modifier = Modifier.fillMaxWidth().testTag("liteMovePin"),
            )
            Button(
                onClick = onValidatePin,
                enabled = state.work == null && pinInput.length == 6,
                modifier = Modifier.fillMaxWidth().testTag("liteMoveGo"),
                colors = ButtonDefaults.buttonColors(containerColor = MoveColors.primary),
            ) {
                Text(stringResource(R.string.lm_move), fontWeight = FontWeight.Bold)
            }
        }

        // The code, for typing into Khai-D Lite when the link did not open it.
        state.moveCode?.let { moveCode ->
            Text(stringResource(R.string.lm_pin_verified), color = MoveColors.green, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.lm_type_code), color = MoveColors.Ink)
            Text(
                moveCode.code,
                modifier = Modifier
                    .background(MoveColors.blush, RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("liteMoveCode"),
                color = MoveColors.Ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp,
            )
            val expires = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(moveCode.expiresAt)
            Text(stringResource(R.string.lm_expires, expires), color = MoveColors.Muted)
            if (state.destination == MoveDestination.Store) {
                Text(stringResource(R.string.lm_store_hint), color = MoveColors.Muted)
            }
            Button(
                onClick = onValidatePin,
                enabled = state.work == null,
                modifier = Modifier.fillMaxWidth().testTag("liteMoveOpen"),
                colors = ButtonDefaults.buttonColors(containerColor = MoveColors.primary),
            ) {
                Text(stringResource(R.string.lm_open), fontWeight = FontWeight.Bold)
            }
        }

        TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text(stringResource(R.string.lm_back), color = MoveColors.PrimaryDark)
        }
    }
}

@Preview
@Composable
private fun SheetContentPreviewHost() = surfacePreview()

@Preview
@Composable
private fun MoveContentDefaultPreview() = moveContentPreviewDefault()

@Preview
@Composable
private fun MoveContentSendingPreview() = moveContentPreviewSending()

@Preview
@Composable
private fun MoveContentOwnerPinPreview() = moveContentPreviewOwnerPin()

@Preview
@Composable
private fun MoveContentWithCodePreview() = moveContentPreviewWithCode()
