package com.garnevel.count.ui.count

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.theme.warnInk
import com.garnevel.count.R

/**
 * Action surfaces for the count screen: a labeled "Find product" button for items without a
 * barcode, a labeled "Type barcode" fallback next to the barcode row, and toasts that carry
 * named recovery actions.
 */
@Composable
internal fun FindProductButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The button is at least 52dp tall but can grow with larger text. The test tag is added after
    // the caller's modifier.
    Button(onClick, modifier.heightIn(min = 52.dp).testTag("findProductButton")) {
        // The icon is decorative. The Text beside it labels the button for accessibility.
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Find product", fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun TypeBarcodeButton(visible: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the animated container, not the button, so layout modifiers
    // apply to the expanding and shrinking slot. While hidden, the button leaves composition.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandHorizontally() + fadeIn(),
        exit = shrinkHorizontally() + fadeOut(),
    ) {
        // This tag only exists while visible is true, so tests can find the button only in that
        // state.
        OutlinedButton(onClick, Modifier.testTag("typeBarcodeButton")) {
            Icon(Icons.Default.Keyboard, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text("Type barcode", fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Focus toast with a labeled action: a tap resumes scanning. */
@Composable
internal fun FocusGuardToast(onResume: () -> Unit) {
    CountInfoToast(
        text = "Keep this app focused",
        action = {
            Button(onClick = onResume, modifier = Modifier.testTag("resumeButton")) {
                Text("Resume", fontWeight = FontWeight.SemiBold)
            }
        },
    )
}

/** Non-blocking scan-failed toast: the reported reason, a literal retry action, explicit dismiss. */
@Composable
internal fun ScanErrorToast(message: String?, onTryAgain: () -> Unit, onDismiss: () -> Unit) {
    // A null message falls back to the generic text. Otherwise the reported reason gets " Try
    // again." appended, so "Lens blocked." is shown as "Lens blocked. Try again."
    CountInfoToast(
        text = (message?.let { "$it Try again." } ?: "Couldn't read the barcode. Try again."),
        action = {
            OutlinedButton(onClick = onTryAgain, modifier = Modifier.testTag("tryAgainScanButton")) {
                Text("Try again", fontWeight = FontWeight.SemiBold)
            }
        },
        dismiss = { DismissNoticeButton(onDismiss) },
    )
}

/** Warning toast for left-out items: lets the cashier leave them out anyway, or dismiss. */
@Composable
internal fun LeftOutWarningToast(text: String, onLeaveOut: () -> Unit, onDismiss: () -> Unit) {
    CountInfoToast(
        text = text,
        action = {
            OutlinedButton(onClick = onLeaveOut) {
                Text(stringResource(R.string.count_left_out_anyway), fontWeight = FontWeight.SemiBold)
            }
        },
        dismiss = { DismissNoticeButton(onDismiss, warning = true) },
    )
}

/** Non-blocking camera-notice toast (permission denied / no usable camera), explicitly dismissible. */
@Composable
internal fun ScanNoticeToast(text: String, onDismiss: () -> Unit) {
    CountInfoToast(
        text = text,
        dismiss = { DismissNoticeButton(onDismiss) },
    )
}

/** Close button for a toast; warning toasts tint the icon with the warning ink colour. */
@Composable
private fun DismissNoticeButton(onDismiss: () -> Unit, warning: Boolean = false) {
    // Both branches are the same except that warning toasts tint the icon.
    if (!warning) {
        IconButton(onClick = onDismiss) {
            // This icon is the button's only content, so it needs its own description.
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.count_dismiss_notice))
        }
    } else {
        IconButton(onClick = onDismiss) {
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.count_dismiss_notice),
                tint = warnInk,
            )
        }
    }
}
