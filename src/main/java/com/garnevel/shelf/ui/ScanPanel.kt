/*
 * Builds a Compose scan panel that takes codes from a camera, a hardware scanner or typed input
 * and passes each one to a single onCode callback. ScanPanel holds the mode flags in saveable
 * state and picks between CameraBox and HardwareScanCard. The caller supplies one ScanFeedback
 * value, and the panel's own pieces, FeedbackLine and MatchedChip, render that same value, so the
 * panel never judges a code itself. CameraBox keeps its own permission, failure, torch and
 * idle-timer state. It asks for the camera permission once when it enters composition and re-reads
 * it on every resume. The feedback value also drives haptics and accessibility live regions.
 */
package com.garnevel.shelf.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.R
import com.garnevel.shelf.domain.ScanCheck
import com.garnevel.shelf.scan.CameraBarcodeView

/**
 * Scan widget: a camera viewfinder or a hardware-scanner card, an optional manual entry field
 * ([manualEntry]) and a feedback line. Codes from any source go to [onCode]; [feedback] reports
 * the outcome of the last one. When [hardwareScanner] is true the camera starts off, and
 * [useCamera] can be toggled by the user.
 */
@Composable
fun ScanPanel(
    hint: String,
    feedback: ScanFeedback?,
    hardwareScanner: Boolean,
    onCode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition because composition locals are only available there. The effect
    // below then uses the captured instance.
    val haptics = LocalHapticFeedback.current

    // Default to camera unless a hardware scanner is present.
    var useCamera by rememberSaveable { mutableStateOf(!hardwareScanner) }
    // Nothing in this file sets this back to false, so once the field is opened it stays open,
    // including across configuration changes.
    var manualEntry by rememberSaveable { mutableStateOf(false) }
    // The typed text survives recreation and is cleared only after a non-blank submission.
    var manualCode by rememberSaveable { mutableStateOf("") }

    // Haptic tick on each new scan outcome: light for a match, long for a problem.
    LaunchedEffect(feedback) {
        // The effect restarts only when feedback changes by equality. A value equal to the
        // previous one gives no second tick.
        when (feedback) {
            is ScanFeedback.Matched -> haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            is ScanFeedback.Problem, is ScanFeedback.Unreadable ->
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // No outcome yet, so there is no vibration.
            null -> Unit
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = hint,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = ShelfColors.Text,
        )

        // Only one input surface is shown at a time. Both surfaces receive the same feedback, but
        // only the camera path calls onCode from this panel.
        if (useCamera) {
            CameraBox(
                onCode = onCode,
                feedback = feedback,
                onTypeInstead = { manualEntry = true },
            )
        } else {
            // The card only shows instructions and the matched chip. It has no input of its own
            // and never calls onCode.
            HardwareScanCard(feedback = feedback)
        }

        // Problem line, announced as a live region.
        FeedbackLine(feedback = feedback)

        // The manual row replaces the "type it instead" button. CameraBox's camera-off card can
        // also open this row through onTypeInstead.
        if (manualEntry) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Input is capped at 64 characters, so a pasted 70-character string keeps only its
                // first 64.
                OutlinedTextField(
                    value = manualCode,
                    onValueChange = { manualCode = it.take(64) },
                    modifier = Modifier.weight(1f).automationId("manualCode"),
                    singleLine = true,
                    label = { Text(stringResource(R.string.shelf_manual_code)) },
                    placeholder = { Text(stringResource(R.string.shelf_manual_code_hint)) },
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            imeAction = ImeAction.Done,
                        ),
                    keyboardActions =
                        KeyboardActions(
                            onDone = {
                                val code = manualCode
                                if (code.isNotBlank()) {
                                    // The keyboard Done action and the button share this rule.
                                    // Blank or whitespace-only text is ignored, and any other text
                                    // is sent untrimmed. For example, " AB " is delivered as " AB
                                    // ". The field is then emptied for the next code.
                                    onCode(code)
                                    manualCode = ""
                                }
                            },
                        ),
                )
                // The button's enabled check matches the submit check, so the button is disabled
                // while the field is empty or holds only spaces.
                Button(
                    onClick = {
                        val code = manualCode
                        if (code.isNotBlank()) {
                            onCode(code)
                            manualCode = ""
                        }
                    },
                    modifier = Modifier.heightIn(min = 56.dp).automationId("manualCodeGo"),
                    shape = RoundedCornerShape(12.dp),
                    enabled = manualCode.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = ShelfColors.Teal),
                ) { Text(stringResource(R.string.shelf_scan_now), fontWeight = FontWeight.ExtraBold) }
            }
        } else {
            // Opens the manual field. The entry point stays visible whichever scanning mode is
            // active.
            SecondaryAction(
                text = stringResource(R.string.shelf_scan_type_instead),
                onClick = { manualEntry = true },
                automationId = "btnTypeCode",
            )
        }

        // The toggle exists only with a hardware scanner. Without one, useCamera keeps its initial
        // true value. The label names the mode the tap switches to, not the current mode.
        if (hardwareScanner) {
            SecondaryAction(
                text =
                    stringResource(
                        if (useCamera) R.string.shelf_scan_use_hardware else R.string.shelf_scan_use_camera,
                    ),
                onClick = { useCamera = !useCamera },
                automationId = "btnToggleCamera",
            )
        }
    }
}

/**
 * Static card for hardware-scanner mode, with an icon, a press-the-button instruction and, after a
 * match, the matched code.
 */
@Composable
private fun HardwareScanCard(feedback: ScanFeedback?) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(ShelfColors.Viewfinder, RoundedCornerShape(20.dp))
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = KhaiDIcons.scan,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = Color.White,
        )
        Text(
            text = stringResource(R.string.shelf_scan_press_button),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        // Only a match is shown here. Problems and unreadable outcomes appear in FeedbackLine
        // below the card.
        if (feedback is ScanFeedback.Matched) {
            MatchedChip(code = feedback.code)
        }
    }
}

/**
 * Shows either a camera-off card or the live viewfinder. It returns early in the first case, so
 * the camera view is composed only while permission is held and the camera has not failed.
 */
@Composable
private fun CameraBox(
    onCode: (String) -> Unit,
    feedback: ScanFeedback?,
    onTypeInstead: () -> Unit,
) {
    val context = LocalContext.current
    // Camera permission, read at start and on each resume, and updated from the permission
    // request result.
    var granted by rememberSaveable { mutableStateOf(context.hasCamera()) }
    // Set only from the permission request result. A resume updates granted but leaves this flag
    // unchanged.
    var denied by rememberSaveable { mutableStateOf(false) }
    // Set when the camera view reports that it could not open; shown like a denied camera.
    var failed by rememberSaveable { mutableStateOf(false) }
    var torchOn by rememberSaveable { mutableStateOf(false) }

    // A true result clears denied and sets granted. A false result does the opposite.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            granted = ok
            denied = !ok
        }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is removed when this composable leaves or the
    // owner changes. Re-checking on resume picks up a permission granted in the settings screen.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    granted = context.hasCamera()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs once each time CameraBox enters composition. Because denied is saved, a recreated
    // screen after a denial does not ask again, but it does ask if the user has never answered.
    LaunchedEffect(Unit) {
        if (!granted && !denied) {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }

    // No callback arrives for a code that can't be decoded, so the "unreadable" aid is shown
    // once the camera has run for UNREADABLE_AFTER_MS without new feedback. Any new feedback
    // (or a permission change) restarts the timer and clears the aid.
    var unreadable by rememberSaveable { mutableStateOf(false) }
    // Changing granted or feedback cancels the running delay. For example, with feedback at t=0
    // and nothing after, the aid appears at 8000 ms. If new feedback arrives at 5000 ms, the aid
    // is cleared and the wait restarts from that point.
    LaunchedEffect(granted, feedback) {
        unreadable = false
        if (granted) {
            // A failed camera starts no timer, so the aid stays cleared.
            if (!failed) {
                kotlinx.coroutines.delay(UNREADABLE_AFTER_MS)
                unreadable = true
            }
        }
    }

    // The camera-off card is shown both when permission is missing and after the camera reports a
    // failure.
    if (!granted || failed) {
        // Denied / no usable camera: a message, "Type it instead", and (when denied,
        // not failed) a way to the app settings.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(ShelfColors.PendBg, RoundedCornerShape(20.dp))
                    .padding(20.dp)
                    .automationId("cameraOff"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Icon(
                imageVector = KhaiDIcons.camera,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = ShelfColors.OnPend,
            )
            Text(
                text = stringResource(R.string.shelf_camera_off_title),
                color = ShelfColors.Text,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                text = stringResource(R.string.shelf_camera_off_body),
                color = ShelfColors.Muted,
            )
            // After a denial, offer the app's settings screen.
            if (denied && !failed) {
                val openSettings = stringResource(R.string.shelf_camera_open_settings)
                // Opens the app's settings page. Returning from it triggers the resume check
                // above.
                PrimaryAction(
                    text = openSettings,
                    onClick = { context.openAppSettings() },
                    automationId = "btnOpenSettings",
                )
            }
            val typeInstead = stringResource(R.string.shelf_scan_type_instead)
            // This is ScanPanel's callback, which opens the manual field below this box.
            SecondaryAction(text = typeInstead, onClick = onTypeInstead)
        }
        // The early return keeps CameraBarcodeView out of composition until permission is granted
        // and the camera has not failed.
        return
    }

    // Camera on: live viewfinder with a frame, feedback overlays and a torch toggle.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(280.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(ShelfColors.Viewfinder)
                .automationId("cameraScanner"),
        contentAlignment = Alignment.Center,
    ) {
        // Decoded codes go straight to the caller's onCode with no filtering here. A camera
        // failure sets failed, and the next recomposition swaps this view for the camera-off card.
        CameraBarcodeView(
            torchOn = torchOn,
            onDecoded = onCode,
            onCameraFailed = { failed = true },
            modifier = Modifier.fillMaxSize(),
        )
        // Viewfinder frame.
        Box(
            modifier =
                Modifier
                    .size(width = 230.dp, height = 150.dp)
                    .dashedBorder(color = Color.White, radius = 18.dp),
        )
        // A match shows the chip in place of the unreadable aid. For other outcomes the aid
        // depends only on the idle timer, so an Unreadable outcome can show both the banner and
        // this overlay.
        when (feedback) {
            is ScanFeedback.Matched -> {
                Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp)) {
                    MatchedChip(code = feedback.code)
                }
            }
            null, is ScanFeedback.Problem, is ScanFeedback.Unreadable -> {
                // This becomes true only after UNREADABLE_AFTER_MS of unchanged feedback while the
                // camera is running.
                if (unreadable) {
                    Text(
                        text = stringResource(R.string.shelf_scan_unreadable),
                        modifier =
                            Modifier
                                .align(Alignment.TopCenter)
                                .padding(12.dp)
                                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Torch toggle.
        IconButton(
            onClick = { torchOn = !torchOn },
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 12.dp)
                    .size(56.dp)
                    .background(Color.White.copy(alpha = if (torchOn) 0.45f else 0.18f), CircleShape)
                    .automationId("btnTorch"),
        ) {
            // The icon and its description name the action a tap performs. While the torch is on,
            // they offer to turn it off.
            Icon(
                imageVector = if (torchOn) Icons.Filled.FlashlightOff else Icons.Filled.FlashlightOn,
                contentDescription =
                    stringResource(if (torchOn) R.string.shelf_torch_off else R.string.shelf_torch_on),
                tint = Color.White,
            )
        }
    }
}

/**
 * Green chip naming the matched code. The polite live region lets screen readers announce it
 * without interrupting other speech.
 */
@Composable
private fun MatchedChip(code: String) {
    val text = stringResource(R.string.shelf_scan_matched, code)
    Text(
        text = text,
        modifier =
            Modifier
                .background(ShelfColors.OkBg, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        color = ShelfColors.OnOk,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Maps a Problem's check to a formatted message. For example, WrongLocation fills the message with
 * the scanned and expected values. The assertive live region makes screen readers announce
 * problems right away.
 */
@Composable
private fun FeedbackLine(feedback: ScanFeedback?) {
    val problem =
        when (feedback) {
            is ScanFeedback.Problem ->
                when (val c = feedback.check) {
                    is ScanCheck.WrongLocation ->
                        stringResource(R.string.shelf_scan_wrong_location, c.scanned, c.expected)
                    is ScanCheck.WrongProduct ->
                        stringResource(R.string.shelf_scan_wrong_product, c.scannedName, c.taskProduct)
                    is ScanCheck.NeedLocation ->
                        stringResource(R.string.shelf_scan_need_location, c.expected)
                    is ScanCheck.Duplicate -> stringResource(R.string.shelf_scan_duplicate, c.code)
                    is ScanCheck.NotKnown -> stringResource(R.string.shelf_scan_not_known, c.code)
                    // Other checks show no problem line.
                    else -> null
                }
            is ScanFeedback.Unreadable -> stringResource(R.string.shelf_scan_unreadable)
            else -> null
        }
    // For a match, no feedback, or a check with no message, nothing is drawn and no space is
    // reserved.
    if (problem != null) {
        Banner(
            message = problem,
            tone = Tone.Err,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }.automationId("scanProblem"),
            icon = KhaiDIcons.alert,
        )
    }
}

/**
 * How long a live viewfinder runs without new feedback before the "unreadable" aid is shown.
 */
private const val UNREADABLE_AFTER_MS: Long = 8_000L

/** Whether the camera permission is granted. */
private fun Context.hasCamera(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED

/** Open this app's settings so a denied camera permission can be re-granted. Best-effort. */
private fun Context.openAppSettings() {
    // Any exception from building or starting the intent is caught and ignored, so a missing
    // settings screen leaves the user where they are. NEW_TASK lets the intent start from a
    // context that is not an Activity.
    runCatching {
        val intent =
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The package URI opens this app's own details page, where the camera permission can be
        // changed.
        startActivity(intent)
    }
}
