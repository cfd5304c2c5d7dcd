/*
 * Builds the count screen's bottom action bar and its toast notices in Jetpack Compose, holding no
 * state of its own and reporting every tap through callbacks. scanStateOf reduces a CountUiState,
 * plus hardware and saved-flash flags, to one ScanState by a fixed priority. CountActionBar draws
 * that ScanState through ScanStatusLine, which picks the colours, icon, two text lines and
 * trailing control. Unless compact is set, it also shows the search and manual-entry buttons.
 * Every toast variant delegates its layout to CountInfoToast, passing composable slots for an
 * optional action and dismiss control.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.garnevel.core.designsystem.theme.amberContainer
import com.garnevel.core.designsystem.theme.warnGround
import com.garnevel.core.sync.RetiredReason
import com.garnevel.count.domain.CountTape
import com.garnevel.count.ui.automationId

/**
 * Action surfaces for the count screen: a labeled "Find product" button for items without a
 * barcode, a labeled "Type barcode" fallback next to the barcode row, and toasts that carry
 * named recovery actions.
 */
@Composable
internal fun FindProductButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 52dp minimum height sets the touch target, and the test tag lets UI tests find the
    // button. The icon has a null contentDescription because the Text beside it already names the
    // button for accessibility.
    Button(onClick, modifier.heightIn(min = 52.dp).testTag("findProductButton")) {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Find product", fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The caller's modifier goes on the AnimatedVisibility wrapper rather than on the button. When
 * visible turns false, the button shrinks horizontally and fades out, and the space it used
 * collapses with it.
 */
@Composable
internal fun TypeBarcodeButton(visible: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandHorizontally() + fadeIn(),
        exit = shrinkHorizontally() + fadeOut(),
    ) {
        // The test tag sits on the inner button, so tests only find it while visible is true.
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
    // This toast passes no dismiss slot, so Resume is its only control.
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
    // A non-null message gets " Try again." appended; for example, "Lens blocked." becomes "Lens
    // blocked. Try again.". A null message falls back to the fixed sentence.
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
    // The dismiss control passes warning = true, so its close icon is tinted with warnInk instead
    // of the toast's content colour.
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
    // This toast has only a dismiss slot and no action button.
    CountInfoToast(
        text = text,
        dismiss = { DismissNoticeButton(onDismiss) },
    )
}

/** Close button for a toast; warning toasts tint the icon with the warning ink colour. */
@Composable
private fun DismissNoticeButton(onDismiss: () -> Unit, warning: Boolean = false) {
    // The two branches differ only in tint. Without a tint, the icon takes the current content
    // colour, which inside CountInfoToast is inverseOnSurface.
    if (!warning) {
        IconButton(onClick = onDismiss) {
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

/**
 * Picks the single scanner state to show, highest priority first.
 */
internal fun scanStateOf(
    state: CountUiState,
    hardwareActive: Boolean,
    savedFlash: Boolean,
): ScanState = when {
    // Branches are checked top to bottom, so an in-flight lookup outranks even a paused scanner. A
    // lookup only wins while activeCode is non-blank; with busy true, a blank code and
    // hardwareActive false, the result is Paused.
    state.busy && state.activeCode.isNotBlank() -> ScanState.LookingUp(state.activeCode)
    // An inactive scanner outranks every failure, notice and saved flash below this branch.
    !hardwareActive -> ScanState.Paused
    state.failedLookup != null -> ScanState.Failed(state.failedLookup.code)
    // A null or blank name falls back to the code. For example, name "  " with code "4001" gives
    // the label "4001".
    state.retiredScan != null -> ScanState.Retired(
        label = state.retiredScan.name?.ifBlank { null } ?: state.retiredScan.code,
        reason = state.retiredScan.reason,
    )
    // A blank product name falls back to the product code, in the same way as for retired scans.
    state.leftOutScan != null -> ScanState.LeftOut(
        label = state.leftOutScan.lookup.product.name.ifBlank {
            state.leftOutScan.lookup.product.code
        },
    )
    // The whole ignoredScan value is passed on; ScanStatusLine reads its code for the headline.
    state.ignoredScan != null -> ScanState.Refused(state.ignoredScan)
    // Saved shows only while savedFlash is true. Once it turns false, the result drops to Ready
    // even though lastSaved is still set.
    state.lastSaved != null && savedFlash -> ScanState.Saved(
        productName = state.lastSaved.productName,
        quantity = CountTape.formatCount(state.lastSaved.quantity),
    )
    else -> ScanState.Ready
}

/**
 * Renders whatever ScanState it is given, usually the output of scanStateOf. The retry, dismiss
 * and count-anyway callbacks default to no-ops. Setting compact to true leaves only the status
 * line.
 */
@Composable
fun CountActionBar(
    scan: ScanState,
    onResumeScan: () -> Unit,
    onFindProduct: () -> Unit,
    onManualEntry: () -> Unit,
    onRetryLookup: () -> Unit = {},
    onDismissNotice: () -> Unit = {},
    onCountAnyway: () -> Unit = {},
    compact: Boolean = false,
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.fillMaxWidth()) {
            // During a lookup, a 3dp progress bar takes the place of the 1dp divider along the top
            // edge.
            if (scan is ScanState.LookingUp) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(3.dp)
                        .automationId("lookupProgress"),
                )
            } else {
                HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
            }

            // navigationBarsPadding comes before the inner padding, so the 10dp and 12dp gaps are
            // measured from above the system navigation bar.
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ScanStatusLine(
                    scan = scan,
                    onResumeScan = onResumeScan,
                    onRetryLookup = onRetryLookup,
                    onDismissNotice = onDismissNotice,
                    onCountAnyway = onCountAnyway,
                )

                // The two wide buttons appear only when compact is false.
                if (!compact) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each button has weight(1f), so the two split the row evenly whatever
                        // their label lengths.
                        Button(
                            onClick = onFindProduct,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .automationId("openSearch"),
                            shape = CircleShape,
                        ) {
                            // A single-line label keeps both buttons the same height when one
                            // label is longer than the other.
                            TextWithNowrap(text = stringResource(R.string.count_search_action))
                        }
                        OutlinedButton(
                            onClick = onManualEntry,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .automationId("manualEntry"),
                            shape = CircleShape,
                        ) {
                            TextWithNowrap(text = stringResource(R.string.count_manual_action))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compact scanner status row, with the action that fits the current state.
 */
@Composable
private fun ScanStatusLine(
    scan: ScanState,
    onResumeScan: () -> Unit,
    onRetryLookup: () -> Unit,
    onDismissNotice: () -> Unit,
    onCountAnyway: () -> Unit,
) {
    // The five values below are declared without initial values. Kotlin's definite-assignment
    // check therefore makes every branch of the when set all of them, and any new branch must do
    // the same.
    val c = MaterialTheme.colorScheme
    val stateContainer: Color
    val stateTint: Color
    val stateIcon: ImageVector
    val headline: String
    val supporting: String

    when (scan) {
        ScanState.Ready -> {
            stateContainer = c.primaryContainer
            stateTint = c.primary
            stateIcon = Icons.Default.QrCodeScanner
            headline = "Scanner ready"
            supporting = "Scan any barcode to count it"
        }
        ScanState.Paused -> {
            stateContainer = c.surfaceVariant
            stateTint = c.onSurfaceVariant
            stateIcon = Icons.Default.Pause
            headline = "Scanner paused"
            supporting = "While you search the list"
        }
        is ScanState.LookingUp -> {
            stateContainer = c.surfaceVariant
            stateTint = c.onSurfaceVariant
            stateIcon = Icons.Default.QrCodeScanner
            headline = "Looking up barcode..."
            // The supporting line shows the code being looked up.
            supporting = scan.code
        }
        is ScanState.Refused -> {
            // Refused and Retired share the amber container and warnInk tint. Refused asks for the
            // same code to be scanned again.
            stateContainer = amberContainer
            stateTint = warnInk
            stateIcon = Icons.Default.Refresh
            headline = "Scan ${scan.code} again"
            supporting = "The last scan was still loading"
        }
        is ScanState.Failed -> {
            stateContainer = c.errorContainer
            stateTint = c.onErrorContainer
            stateIcon = Icons.Default.PriorityHigh
            headline = "Could not look it up"
            supporting = scan.code
        }
        is ScanState.Retired -> {
            stateContainer = amberContainer
            stateTint = warnInk
            stateIcon = Icons.Default.DeleteOutline
            // Both reasons must set headline and supporting, since the outer branch leaves them
            // unassigned.
            when (scan.reason) {
                RetiredReason.Trashed -> {
                    headline = stringResource(R.string.count_scan_trashed, scan.label)
                    supporting = stringResource(R.string.count_scan_trashed_detail)
                }
                RetiredReason.Discontinued -> {
                    headline = stringResource(R.string.count_scan_discontinued, scan.label)
                    supporting = stringResource(R.string.count_scan_discontinued_detail)
                }
            }
        }
        is ScanState.LeftOut -> {
            stateContainer = c.surfaceVariant
            stateTint = c.onSurfaceVariant
            stateIcon = Icons.Default.Block
            headline = stringResource(R.string.count_scan_left_out, scan.label)
            supporting = stringResource(R.string.count_scan_left_out_detail)
        }
        is ScanState.Saved -> {
            // Saved is the only state with a filled primary tile, which draws its icon in
            // onPrimary.
            stateContainer = c.primary
            stateTint = c.onPrimary
            stateIcon = Icons.Default.Check
            headline = "Saved ${scan.quantity}"
            supporting = scan.productName
        }
    }

    // Refused and Retired rows get the warnGround background. LeftOut and Failed get translucent
    // tints, and every other state gets none. Clipping comes before background and clickable, so
    // both the fill and the ripple follow the 14dp corners. Because padding comes after clickable,
    // the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(
                when (scan) {
                    is ScanState.Refused, is ScanState.Retired -> warnGround
                    is ScanState.LeftOut -> c.surfaceVariant.copy(alpha = 0.6f)
                    is ScanState.Failed -> c.errorContainer.copy(alpha = 0.45f)
                    else -> Color.Transparent
                },
            )
            // Only the paused row is tappable; it resumes scanning.
            .clickable(
                enabled = scan is ScanState.Paused,
                role = Role.Button,
                onClick = { onResumeScan() },
            )
            .automationId("scanReady")
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile is a 44dp rounded square filled with stateContainer, with the 24dp icon centred
        // and tinted with stateTint.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(stateContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                stateIcon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = stateTint,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // The headline is tagged for tests and held to one line, so long product labels end in
            // an ellipsis.
            Text(
                headline,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.automationId("scanHeadline"),
            )
            // The supporting text always uses onSurfaceVariant, whatever state colours were chosen
            // above.
            Text(
                supporting,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing control depends on the state. Paused gets Resume, which calls the same
        // callback as tapping the row. Failed gets a retry button, LeftOut gets count-anyway plus
        // dismiss, and Refused or Retired get dismiss only. Ready, LookingUp and Saved get no
        // trailing control.
        if (scan is ScanState.Paused) {
            Button(
                onClick = onResumeScan,
                modifier = Modifier.heightIn(min = 44.dp).automationId("resumeScanning"),
                shape = CircleShape,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
            ) {
                TextWithNowrap(text = "Resume")
            }
        } else if (scan is ScanState.Failed) {
            OutlinedButton(
                onClick = onRetryLookup,
                modifier = Modifier.heightIn(min = 44.dp).automationId("retryLookup"),
                shape = CircleShape,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
            ) {
                TextWithNowrap(text = "Try lookup again")
            }
        } else if (scan is ScanState.LeftOut) {
            // The inner Row keeps count-anyway and its close button side by side as one trailing
            // group.
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = onCountAnyway,
                    modifier = Modifier.heightIn(min = 44.dp).automationId("countLeftOutAnyway"),
                    shape = CircleShape,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                ) {
                    TextWithNowrap(text = stringResource(R.string.count_left_out_count_anyway))
                }
                IconButton(
                    onClick = onDismissNotice,
                    modifier = Modifier.size(44.dp).automationId("dismissScanNotice"),
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Dismiss scanner notice",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else if (scan is ScanState.Refused || scan is ScanState.Retired) {
            // This button reuses the dismissScanNotice tag from the LeftOut branch. Only one of
            // the two branches is composed at a time, so tests see only one.
            IconButton(
                onClick = onDismissNotice,
                modifier = Modifier.size(44.dp).automationId("dismissScanNotice"),
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Dismiss scanner notice",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * A toast-like notice row: the [text], an optional [action] after it and an optional [dismiss]
 * control at the end.
 */
@Composable
internal fun CountInfoToast(
    text: String,
    action: (@Composable () -> Unit)? = null,
    dismiss: (@Composable () -> Unit)? = null,
) {
    // The toast uses inverse surface colours to stand out from the screen. Setting contentColor
    // makes child Text and un-tinted Icons default to inverseOnSurface.
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("countToast"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text takes all width left after the slots, which keeps action and dismiss pinned
            // to the end. It has no maxLines, so long messages wrap.
            Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The slots are invoked in order, so an action always sits before the dismiss control.
            action?.invoke()
            dismiss?.invoke()
        }
    }
}

/** A one-line label that never wraps; a label too long for its slot ends in an ellipsis. */
@Composable
internal fun TextWithNowrap(text: String, modifier: Modifier = Modifier) {
    // softWrap = false together with maxLines = 1 keeps the label on one line even when its slot
    // is narrow.
    Text(text, modifier = modifier, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}
