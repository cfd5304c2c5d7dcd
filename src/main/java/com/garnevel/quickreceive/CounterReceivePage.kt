/*
 * Runs the counter receive screen. A controller is built from the stored provisioning credentials
 * and an API client, opened while the screen is shown and ticked every two seconds, and its state
 * flow drives the page. The invitation supplies the QR code and short code, the snapshot's session
 * state picks the status text, and its preview lines and delivery summary are listed. A delivery
 * id reaches onDeliveryReady either from the controller's callback or from the open button. While
 * the snapshot awaits acceptance of a known vendor, CounterVendorApproval is composed after the
 * page, and screen brightness is forced to full until the screen leaves.
 */
package com.garnevel.quickreceive

// CounterReceiveScreen lives in this file, not in CounterReceiveScreen.kt: the decompiled
// `ComposableSingletons$CounterReceiveScreenKt` beside it holds that file's singleton lambdas, and the
// compiler would make a class of the same name.

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.stockops.CounterSessionState
import com.garnevel.core.stockops.CounterVendorApproval
import com.garnevel.core.stockops.automationId
import com.garnevel.quickreceive.di.AppContainer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** How often the open counter session is polled. */
private const val COUNTER_POLL_MILLIS = 2_000L

/**
 * Counter Receive: shows a QR code the vendor scans at the counter, follows the session while the
 * vendor picks the goods, asks staff to approve a vendor new to this shop, and hands the sent
 * delivery to the connected flow through [onDeliveryReady]. [onManual] falls back to keying the
 * delivery in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CounterReceiveScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onManual: () -> Unit,
    onDeliveryReady: (UUID) -> Unit,
) {
    // Read once and kept across recompositions; a null result, or a null client below, leaves
    // controller null, which shows the unavailable message, skips polling and disables retry.
    val credentials = remember { container.stockOps.provisioningStore.credentials() }
    val storeId = credentials?.storeId
    val client = remember { container.stockOps.apiClient() }
    val scope = rememberCoroutineScope()
    // The label is not a key of the remembered controller, so a changed device name does not
    // rebuild it.
    val deviceLabel = credentials?.deviceName?.takeIf { it.isNotBlank() } ?: "This device"
    // The completion callback ignores its first argument and forwards only the delivery id, the
    // same path the open button below takes.
    val controller = remember(storeId, client) {
        if (storeId == null || client == null) null
        else CounterReceiveController(StockOpsCounterReceiveGateway(client), storeId, deviceLabel, scope) { _, deliveryId ->
            onDeliveryReady(deliveryId)
        }
    }
    // The session opens with the screen and is cancelled when it leaves.
    DisposableEffect(controller) {
        // The same controller instance is handed to ControllerDisposable, so the one that was
        // opened is the one disposed when the key changes or the screen leaves.
        controller?.open()
        ControllerDisposable(controller)
    }
    LaunchedEffect(controller) {
        // The controller is a captured val, so a null one ends the loop at once; otherwise it runs
        // until the effect's coroutine is cancelled.
        while (controller != null) {
            // Waiting before ticking means the first poll comes two seconds after the screen
            // opens, not immediately.
            delay(COUNTER_POLL_MILLIS)
            controller.tick()
        }
    }
    // Full brightness while the code is shown, so the vendor's phone reads it at once.
    val activity = LocalContext.current.findActivity()
    DisposableEffect(activity) {
        val window = activity?.window
        // The current value is captured before it is overwritten; with no Activity in the context
        // chain the window is null, nothing is changed and previous stays null.
        val previous = window?.attributes?.screenBrightness
        window?.let {
            val params = it.attributes
            params.screenBrightness = 1f
            // The attributes object is reassigned to the window so the new brightness takes
            // effect.
            it.attributes = params
        }
        BrightnessRestore(window, previous)
    }
    // With no controller, a remembered flow holding a default CounterReceiveState is collected, so
    // the page still renders with empty state.
    val state by (controller?.state ?: remember { MutableStateFlow(CounterReceiveState()) }).collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.counter_receive_title)) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.automationId("counterReceiveBack"),
                        content = `ComposableSingletons$CounterReceiveScreenKt`.counterReceiveBackIconLambda,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The rest of the page, including the manual button, is still shown under this
            // message.
            if (controller == null) {
                Text(stringResource(R.string.counter_receive_unavailable), color = MaterialTheme.colorScheme.error)
            }
            val invitation = state.invitation
            val snapshot = state.snapshot
            // The spinner shows only before the first invitation; once one exists, a new request
            // keeps showing the old code.
            if (invitation == null && state.isRequesting) CircularProgressIndicator()
            // The QR bitmap is remembered by counterUrl, so the per-pixel drawing reruns only when
            // the URL changes.
            invitation?.let { inv ->
                val qr = remember(inv.counterUrl) { qrBitmap(inv.counterUrl) }
                Image(
                    qr,
                    contentDescription = stringResource(R.string.counter_receive_qr_description),
                    modifier = Modifier.size(240.dp).automationId("counterReceiveQr"),
                )
                Text(stringResource(R.string.counter_receive_instruction), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                Text(
                    stringResource(R.string.counter_receive_code) + ": " + inv.code,
                    modifier = Modifier.automationId("counterReceiveCode"),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                stringResource(
                    when (snapshot?.state) {
                        // No snapshot yet counts as waiting.
                        null, CounterSessionState.Waiting -> R.string.counter_receive_waiting
                        CounterSessionState.Scanned -> R.string.counter_receive_scanned
                        CounterSessionState.AwaitingAcceptance -> R.string.counter_receive_acceptance
                        CounterSessionState.Picking -> R.string.counter_receive_picking
                        CounterSessionState.Sent, CounterSessionState.Received -> R.string.counter_receive_sent
                        // The when is used as an expression, so every CounterSessionState value
                        // and null must map to a string.
                        CounterSessionState.Expired, CounterSessionState.Cancelled -> R.string.counter_receive_refreshing
                    },
                ),
                modifier = Modifier.automationId("counterReceiveState"),
                fontWeight = FontWeight.Bold,
            )
            snapshot?.vendor?.let { Text(it.name, fontSize = 18.sp) }
            snapshot?.preview?.let { preview ->
                Text(stringResource(R.string.counter_receive_preview_title), fontWeight = FontWeight.Bold)
                // stripTrailingZeros with toPlainString prints 2.500 as 2.5 and 10.00 as 10 rather
                // than 1E+1.
                preview.lines.forEach { line ->
                    Text("${line.name} × ${line.quantity.stripTrailingZeros().toPlainString()} ${line.unitName}", Modifier.fillMaxWidth())
                }
            }
            // Appears only once the session carries a delivery; the button lets staff open it even
            // if the controller's own callback has not fired.
            snapshot?.delivery?.let { delivery ->
                Text(
                    stringResource(R.string.counter_receive_delivery_summary) + ": " + delivery.displayName +
                        " · " + delivery.lineCount + " / " + delivery.totalQuantity.stripTrailingZeros().toPlainString(),
                )
                TextButton(onClick = { onDeliveryReady(delivery.deliveryId) }, modifier = Modifier.automationId("counterReceiveOpen")) {
                    Text(stringResource(R.string.counter_receive_open))
                }
            }
            // Retry calls open on the same controller again; with no controller the click does
            // nothing.
            state.errorMessage?.let { message ->
                Text(stringResource(R.string.counter_receive_error) + ": " + message, color = MaterialTheme.colorScheme.error)
                TextButton(
                    onClick = { controller?.open() },
                    content = `ComposableSingletons$CounterReceiveScreenKt`.counterReceiveRetryTextButtonLambda,
                )
            }
            OutlinedButton(
                onClick = onManual,
                modifier = Modifier.fillMaxWidth().automationId("counterReceiveManual"),
                content = `ComposableSingletons$CounterReceiveScreenKt`.counterReceiveManualOutlinedButtonLambda,
            )
        }
    }

    // A vendor new to this shop waits for staff to approve the terms before picking.
    val snapshot = state.snapshot
    // Approval needs the session id from the invitation, not from the snapshot.
    val sessionId = state.invitation?.sessionId
    val vendor = snapshot?.vendor
    // All four values must be present and the state must be AwaitingAcceptance; the vendor check
    // also makes snapshot non-null for the reads below.
    if (client != null && storeId != null && sessionId != null && vendor != null &&
        snapshot.state == CounterSessionState.AwaitingAcceptance
    ) {
        // Accepting ticks the controller at once instead of waiting up to two seconds for the next
        // poll; declining leaves the screen.
        CounterVendorApproval(
            client = client,
            storeId = storeId,
            sessionId = sessionId,
            vendor = vendor,
            suggestedSupplierId = snapshot.suggestedSupplierId,
            onAccepted = { controller?.tick() },
            onDeclined = onBack,
        )
    }
}

/** A black-on-white QR code of [text]. */
private fun qrBitmap(text: String, size: Int = 480): ImageBitmap {
    // The BitMatrix is requested at the bitmap's own size, so each matrix cell maps to exactly one
    // pixel.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // The matrix is indexed column then row, matching setPixel's x then y; with the
            // default size this is 480 × 480 = 230,400 calls.
            bitmap.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
        }
    }
    return bitmap.asImageBitmap()
}

/**
 * Follows the baseContext chain of wrappers until it reaches an Activity, returning null for a
 * context that is neither, such as an application context; tailrec turns the recursion into a
 * loop.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
