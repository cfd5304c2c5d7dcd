/*
 * Shows the payment section of an online order: the method, a coloured status badge, who checked
 * the payment, the attached slip, and either a confirm button or a slip picker. The panel picks
 * the badge from the order's flags and hands every action to the view model, which owns the
 * loading, upload and status changes. The slip bytes come from the view model, are read and
 * decoded off the main thread, and are shrunk before display. A picked image is read in full and
 * sent only when it fits the size cap.
 */
package com.garnevel.feature.onlineorders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnevel.core.fnbui.khaiUnpaidPaymentLabel
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.automationId
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads only flags already on the order, so the badge, hint and buttons change only when the
 * caller supplies a new order or busy value.
 */
@Composable
fun OnlinePaymentPanel(
    order: OrderRequest,
    busy: Boolean,
    cashier: String,
    vm: OnlineOrdersViewModel,
) {
    val colors = MaterialTheme.colorScheme
    // Formatted once and reused by the cash-on-delivery label and the check hint, so both show the
    // same amount.
    val total = moneyText(OnlineOrderTotals.total(order))
    // Emitted before the Column, so the label sits in the caller's layout rather than in the
    // eight-dp spaced group.
    SectionLabel(stringResource(R.string.onl_payment))
    Column(
        modifier = Modifier.fillMaxWidth().automationId("onlinePayment"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = onlinePaymentMethodText(order),
            modifier = Modifier.automationId("onlinePaymentMethod"),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // Pay-at-pickup shows as a warning, not with the error tone of a missing slip.
        val (tone, payLabel) = when {
            // The first true branch wins, so a refunded delivery order reads as refunded even when
            // it is also marked verified.
            order.isKhaiDelivery && order.paymentStatus == "Refunded" ->
                Tone.Success to stringResource(com.garnevel.core.fnbui.R.string.kd_refunded)
            order.isPaymentVerified -> Tone.Success to stringResource(R.string.onl_pay_state_paid)
            FullCashPickup.showsPayAtPickup(order) -> Tone.Warning to payAtPickupText(order)
            khaiUnpaidPaymentLabel(order) != null ->
                Tone.Quiet to stringResource(khaiUnpaidPaymentLabel(order)!!)
            // Checked before awaitsPaymentCheck, so an order with both flags gets the warning
            // badge rather than the missing-slip error.
            order.canVerifyPayment -> Tone.Warning to stringResource(R.string.onl_pay_state_check)
            order.awaitsPaymentCheck -> Tone.Error to stringResource(R.string.onl_pay_state_no_slip)
            else -> Tone.Quiet to stringResource(R.string.onl_pay_state_cod, total)
        }
        // The tone supplies both the badge background and its text colour.
        Surface(shape = RoundedCornerShape(10.dp), color = tone.container(), contentColor = tone.content()) {
            Text(
                payLabel,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).automationId("onlinePaymentState"),
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 19.sp,
            )
        }
        if (order.isPaymentVerified) {
            // A null or blank checker name hides the line, even for a verified order.
            order.paymentVerifiedBy?.takeIf { it.isNotBlank() }?.let { checker ->
                Text(
                    stringResource(R.string.onl_pay_checked_by, checker),
                    color = colors.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
        if (order.hasPaymentSlip) {
            SlipImage(request = order, model = vm)
        }
        // At most one action shows: confirm when the payment can be verified, otherwise the picker
        // when it awaits a check, otherwise none.
        if (order.canVerifyPayment) {
            Text(
                stringResource(R.string.onl_pay_check_hint, total),
                color = colors.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            // Disabled while busy, so a second tap cannot confirm the payment again before the
            // first call finishes.
            PrimaryButton(
                stringResource(R.string.onl_payment_received),
                enabled = !busy,
                onClick = { vm.paymentReceived(order, cashier) },
                tag = "btnOnlinePaymentReceived",
                height = 52.dp,
            )
        } else if (order.awaitsPaymentCheck) {
            AttachSlipButton(request = order, busy = busy, cashier = cashier, model = vm)
        }
    }
}

/**
 * Keeps the decoded slip in state keyed by request and store id, so a new slip clears the old
 * image and starts a new load.
 */
@Composable
private fun SlipImage(request: OrderRequest, model: OnlineOrdersViewModel) {
    val requestId = request.orderRequestId
    val storeId = request.paymentProofStoreId
    // Loads and decodes the slip off the main thread.
    val bitmap by remember(requestId, storeId) { mutableStateOf<Bitmap?>(null) }
        .also { state ->
            LaunchedEffect(requestId, storeId) {
                // Stays null when the view model returns no bytes or when decoding fails, which
                // keeps the image hidden.
                state.value = withContext(Dispatchers.IO) {
                    model.paymentSlip(request)?.let { bytes -> decodeSlip(bytes) }
                }
            }
        }
    // Nothing is shown until the slip has loaded, or when it failed to decode.
    val loaded = bitmap ?: return
    val alt = stringResource(R.string.onl_slip)
    // Converted once and shared by the inline image and the full-screen dialog.
    val image = loaded.asImageBitmap()
    // Keyed only on the request id, so a slip reload for the same order keeps the dialog open or
    // closed.
    var fullscreen by remember(requestId) { mutableStateOf(false) }
    Image(
        bitmap = image,
        contentDescription = alt,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable { fullscreen = true }
                .automationId("onlineSlip"),
        contentScale = ContentScale.Fit,
    )
    // Tapping the slip opens it full screen.
    if (fullscreen) {
        // Turning off the platform default width lets the dialog span the whole screen, not a
        // narrow window.
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // A tap anywhere on the dark backdrop closes the dialog, as does the back gesture
            // through onDismissRequest.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.92f))
                        .clickable { fullscreen = false },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = image,
                    contentDescription = alt,
                    modifier = Modifier.fillMaxSize().padding(24.dp).automationId("onlineSlipFull"),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Lets the cashier pick a slip image for an order that still awaits a payment check.
 */
@Composable
private fun AttachSlipButton(
    request: OrderRequest,
    busy: Boolean,
    cashier: String,
    model: OnlineOrdersViewModel,
) {
    val context = LocalContext.current
    // Tied to this composition, so a read still running when the button leaves the screen is
    // cancelled.
    val scope = rememberCoroutineScope()
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                scope.launch {
                    // Falls back to JPEG when the resolver knows no type.
                    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                    val bytes =
                        withContext(Dispatchers.IO) {
                            // The whole file is read into memory before the size check, and a null
                            // stream gives null bytes.
                            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        }
                    // The limit is inclusive: a file of exactly 8 MiB is sent, and larger or
                    // unreadable files are reported through slipNotAttached.
                    if (bytes != null && bytes.size <= MAX_SLIP_BYTES) {
                        model.attachPaymentSlip(request, bytes, mime, cashier)
                    } else {
                        model.slipNotAttached()
                    }
                }
            }
        }
    // onClick checks busy as well, so a tap arriving as the button becomes disabled cannot open a
    // second picker.
    SecondaryButton(
        label = stringResource(R.string.onl_attach_slip),
        onClick = {
            if (!busy) picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        tag = "btnOnlineAttachSlip",
        enabled = !busy,
    )
}

/**
 * Decodes a slip for display, doubling the sample size while the longer side would still reach
 * [SLIP_MAX_SIDE]. Returns null when the bytes are not a decodable image.
 */
fun decodeSlip(bytes: ByteArray): Bitmap? =
    runCatching {
        // A bounds-only pass returns no bitmap and only fills outWidth and outHeight, so the size
        // is known before any pixels are allocated.
        val bounds =
            BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { options -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) }
        // Undecodable bytes leave the bounds non-positive, so they return null without a second
        // decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sample = 1
        // Integer division: for 4000×3000, 4000/2=2000 is at least 1600, so sample becomes 2; then
        // 4000/4=1000 stops the loop, and the decoded longer side is about 2000. Below 3200 the
        // sample stays 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SLIP_MAX_SIDE) {
            sample *= 2
        }
        // runCatching turns any throwable from either decode into null, so callers only need to
        // check for null.
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }.getOrNull()

// Largest slip accepted for upload.
private const val MAX_SLIP_BYTES = 8 * 1024 * 1024
/**
 * Lower bound for the decoded longer side when the source is at least this large, since sampling
 * stops before the side would drop below it.
 */
private const val SLIP_MAX_SIDE = 1600
