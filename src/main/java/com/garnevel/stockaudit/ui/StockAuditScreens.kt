/*
 * Runs a whole stock audit as one column: a PIN gate, then a header, any open prompts, a status
 * line and a body chosen by `state.destination`. Every value is read from a single state flow on
 * the view model, and every tap, text change and scan goes back to it. The screen keeps only two
 * local values: the last-touch time that drives the idle lock, and the barcode being typed on the
 * worklist. Two effects run alongside the UI: one turns hardware scanning on for as long as the
 * screen is composed, and one waits for idleness and then counts the idle prompt down. On the
 * worklist the body becomes a count sheet while the state's sheet is Count, and the review reuses
 * the worklist cards for counted lines.
 */
package com.garnevel.stockaudit.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.KhaiDPinScreen
import com.garnevel.core.stockops.AuditPurpose
import com.garnevel.core.stockops.VarianceReason
import com.garnevel.core.stockops.automationId
import com.garnevel.stockaudit.R
import kotlinx.coroutines.delay

/**
 * The whole stock audit: the auditor's PIN, the audit's purpose, categories and location, the
 * worklist counted by scan and keypad (with a variance reason where the count differs), the review
 * and the posting. All state lives in [viewModel]; [onOpenSettings] opens the shared settings and
 * [onBack] leaves the app when back has nothing left to close.
 */
@Composable
fun StockAuditScreen(
    viewModel: StockAuditViewModel,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
) {
    // `collectAsStateWithLifecycle` only collects while the lifecycle is at least STARTED, so a
    // backgrounded screen does not keep pulling state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Back is offered to the view model first. Only when `onBackPressed` returns false does the
    // screen leave through `onBack`. The header arrow uses the same rule.
    BackHandler { if (!viewModel.onBackPressed()) onBack() }

    // Scans from a keyboard-wedge scanner reach the view model while this screen is up; a Sunmi
    // device's own scanner service is started as well.
    DisposableEffect(viewModel) {
        viewModel.setHardwareScanActive(true)
        // The manufacturer is checked once per effect and kept. `onDispose` therefore stops the
        // Sunmi scanner only when this same effect started it.
        val sunmi = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)
        if (sunmi) viewModel.startHardwareScanner()
        // On leaving, the Sunmi scanner is stopped before scanning is marked inactive, the reverse
        // of the start order.
        onDispose {
            if (sunmi) viewModel.stopHardwareScanner()
            viewModel.setHardwareScanActive(false)
        }
    }

    // Idle auto-lock: IdleLockMinutes without a touch raises the prompt, which then counts down
    // once a second and locks when it runs out.
    var lastTouch by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The keys restart the effect whenever the destination, the prompt flag or `lastTouch`
    // changes. Each touch cancels the wait in progress and starts a new one from the new time.
    LaunchedEffect(state.destination, state.idlePrompt, lastTouch) {
        // There is no idle lock on the PIN step itself.
        if (state.destination == AuditDestination.Pin) return@LaunchedEffect
        if (state.idlePrompt) {
            // While the prompt shows, `tickIdlePrompt` runs once a second. The loop only ends when
            // a key change cancels this coroutine, for example when the prompt closes or the
            // destination becomes Pin.
            while (true) {
                delay(1_000)
                viewModel.tickIdlePrompt()
            }
        } else {
            // Waits out the rest of the idle period, measured from the last touch.
            // `coerceAtLeast(0)` makes a period that has already run out fire at once. If
            // `IdleLockMinutes` is 5 and the last touch was 120 000 ms ago, the wait is 300 000 −
            // 120 000 = 180 000 ms.
            delay((lastTouch + IdleLockMinutes * 60_000L - System.currentTimeMillis()).coerceAtLeast(0))
            viewModel.promptIdleLock()
        }
    }

    // The whole column, header and body alike, counts as activity for the idle lock.
    Column(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { awaitPointerEventScope { pokeIdleOnPointerEvents { lastTouch = System.currentTimeMillis() } } }
            .automationId("stockAudit"),
    ) {
        // Before the PIN is accepted nothing else is drawn: no header, prompts, status or body.
        if (state.destination == AuditDestination.Pin) {
            PinStep(state, viewModel, onOpenSettings)
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow uses the same back rule as system back.
            IconButton(
                onClick = { if (!viewModel.onBackPressed()) onBack() },
                modifier = Modifier.automationId("auditBack"),
                content = `ComposableSingletons$StockAuditScreenKt`.backIcon,
            )
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.app_name), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                // Store name and auditor are joined with " · ", leaving out any that are blank.
                // With only the store name set, that name appears alone.
                Text(
                    listOf(state.storeName, state.auditor).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.automationId("settingsButton"),
                content = `ComposableSingletons$StockAuditScreenKt`.settingsIcon,
            )
        }
        // Prompts and the status line sit above the body and push it down, rather than covering
        // it.
        Prompts(state, viewModel, onBack)
        StatusLine(state.status)
        // `weight(1f)` gives the body whatever height is left, so the lazy lists inside it scroll
        // within that space.
        Box(Modifier.weight(1f)) {
            when (state.destination) {
                // Pin cannot reach this point because of the early return above. The branch exists
                // only so the `when` covers every destination.
                AuditDestination.Pin -> Unit
                AuditDestination.Start -> StartStep(state, viewModel)
                // The count sheet replaces the worklist rather than drawing over it, so the list
                // is not composed while a line is being counted.
                AuditDestination.Worklist ->
                    if (state.sheet == AuditSheet.Count) CountSheet(state, viewModel) else WorklistStep(state, viewModel)
                AuditDestination.Review -> ReviewStep(state, viewModel)
                AuditDestination.Posted -> PostedStep(state, viewModel)
            }
        }
    }
}

/** The auditor's PIN, checked online by the view model. */
@Composable
private fun PinStep(state: StockAuditUiState, viewModel: StockAuditViewModel, onOpenSettings: () -> Unit) {
    // When the message is the tries-left one, it is shown through `triesLeft` and kept out of
    // `statusMessage`. Any other message id becomes the status text, and `triesLeft` stays null.
    val triesLine = state.pinMessageId == R.string.audit_pin_tries_left
    KhaiDPinScreen(
        appMark = painterResource(R.drawable.khaid_app_mark),
        appName = stringResource(R.string.app_name),
        headerSubtitle = state.storeName,
        title = "Auditor PIN",
        pinLength = state.pin.length,
        onDigit = viewModel::onPinDigit,
        onBackspace = viewModel::onPinDelete,
        onClear = viewModel::onPinClear,
        modifier = Modifier.automationId("auditPinScreen"),
        enabled = !state.pinChecking,
        isError = state.pinError,
        triesLeft = if (triesLine) state.pinTriesLeft else null,
        headerAction = {
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.automationId("settingsButton"),
                content = `ComposableSingletons$StockAuditScreenKt`.settingsIcon,
            )
        },
        statusMessage = state.pinMessageId?.takeIf { !triesLine }?.let { stringResource(it) },
        demoRoster = viewModel.demoRoster(),
    )
}

/** Exit, discard and idle questions, shown above the step they interrupt. */
@Composable
private fun Prompts(state: StockAuditUiState, viewModel: StockAuditViewModel, onBack: () -> Unit) {
    // Every prompt title, body and button caption here is a stored singleton lambda from one
    // holder.
    val singletons = `ComposableSingletons$StockAuditScreenKt`
    // The three prompts are checked separately. More than one can show at once, stacked as idle,
    // discard, exit.
    if (state.idlePrompt) {
        // The idle prompt's detail is the seconds left, for example "30s", refreshed as
        // `tickIdlePrompt` changes `idleSecondsLeft`.
        Prompt(singletons.idleTitle, "${state.idleSecondsLeft}s", "idlePrompt") {
            TextButton(onClick = viewModel::continueWorking, content = singletons.idleContinueText)
            TextButton(onClick = viewModel::lockNow, content = singletons.idleLockText)
        }
    }
    if (state.confirmDiscard) {
        Prompt(singletons.discardTitle, null, "discardPrompt", singletons.discardMessage) {
            TextButton(onClick = viewModel::discardAudit, content = singletons.discardConfirmText)
            TextButton(onClick = viewModel::dismissDiscardPrompt, content = singletons.discardCancelText)
        }
    }
    if (state.confirmExit) {
        Prompt(singletons.exitTitle, null, "exitPrompt", singletons.exitBody) {
            // Confirming exit calls `onBack` directly, without going through `onBackPressed`
            // again.
            TextButton(onClick = onBack, content = singletons.exitConfirmText)
            TextButton(onClick = viewModel::dismissExit, content = singletons.exitCancelText)
        }
    }
}

@Composable
private fun Prompt(
    title: @Composable () -> Unit,
    detail: String?,
    id: String,
    body: (@Composable () -> Unit)? = null,
    buttons: @Composable () -> Unit,
) {
    // The outer padding comes before the background, leaving a margin outside the tinted box. The
    // second padding spaces the contents inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .automationId(id),
    ) {
        // The parts are drawn in the order title, optional body, optional detail, then the buttons
        // in one row.
        title()
        body?.invoke()
        if (detail != null) Text(detail)
        Row { buttons() }
    }
}

@Composable
private fun StatusLine(status: AuditStatus) {
    // A blank status takes no space at all.
    if (status.isBlank) return
    // With a message id, the resource is formatted with the status args in order. Without one, the
    // plain text is used.
    val text = status.messageId?.let { stringResource(it, *status.args.toTypedArray()) } ?: status.text
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).automationId("auditStatus"),
        color = if (status.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Purpose, categories, location and note of the audit about to start. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StartStep(state: StockAuditUiState, viewModel: StockAuditViewModel) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The purpose chips list every `AuditPurpose` entry. The selected one is the one equal to
        // `state.purpose`.
        item { Text("Purpose", fontWeight = FontWeight.Bold) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AuditPurpose.entries.forEach { purpose ->
                    FilterChip(
                        selected = state.purpose == purpose,
                        onClick = { viewModel.selectPurpose(purpose) },
                        label = { Text(purposeLabel(purpose)) },
                        modifier = Modifier.automationId("purpose_${purpose.name}"),
                    )
                }
            }
        }
        item { Text("Categories", fontWeight = FontWeight.Bold) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf(AllCategories) + state.availableCategories).forEach { category ->
                    FilterChip(
                        selected = category in state.selectedCategories,
                        onClick = { viewModel.toggleCategory(category) },
                        label = { Text(category) },
                        modifier = Modifier.automationId("category_$category"),
                    )
                }
            }
        }
        item {
            OutlinedTextField(
                value = state.location,
                onValueChange = viewModel::onLocationChange,
                label = { Text("Location") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().automationId("auditLocation"),
            )
        }
        item {
            OutlinedTextField(
                value = state.note,
                onValueChange = viewModel::onNoteChange,
                label = { Text("Note") },
                modifier = Modifier.fillMaxWidth().automationId("auditNote"),
            )
        }
        // The line count shows how many items the worklist already holds before the audit starts.
        item { Text("${state.items.size} lines on the worklist", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        item {
            // Start audit is disabled while `state.busy` is set, so it cannot be pressed twice
            // while the view model is busy.
            Button(
                onClick = viewModel::startAudit,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("btnStartAudit"),
            ) { Text("Start audit", fontWeight = FontWeight.Bold) }
        }
        item {
            OutlinedButton(onClick = viewModel::switchAuditor, modifier = Modifier.fillMaxWidth()) { Text("Switch auditor") }
        }
    }
}

/** The lines to count, a typed barcode in place of a scan, and the way on to the review. */
@Composable
private fun WorklistStep(state: StockAuditUiState, viewModel: StockAuditViewModel) {
    // `rememberSaveable` keeps the half-typed barcode through a configuration change.
    var code by rememberSaveable { mutableStateOf("") }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(
                "Counted ${state.countedCount} of ${state.totalItems} · ${state.variancesFlagged} variances",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.automationId("auditProgress"),
            )
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Barcode") },
                    singleLine = true,
                    modifier = Modifier.weight(1f).automationId("auditBarcode"),
                )
                // Find sends the typed text down the same path as a hardware scan, then clears the
                // field. An empty field is still passed on unchanged.
                TextButton(onClick = { viewModel.onHardwareScan(code); code = "" }, modifier = Modifier.automationId("btnFind")) {
                    Text("Find")
                }
            }
        }
        // The ranking hint comes between the search row and the lines. The truncation note comes
        // after the lines, and only when `state.truncated` is set.
        item(content = `ComposableSingletons$StockAuditScreenKt`.rankingHintItem)
        worklistItems(state.items, viewModel::openCount)
        if (state.truncated) item(content = `ComposableSingletons$StockAuditScreenKt`.truncatedItem)
        item {
            // Review is never disabled here. Whether ending the count is allowed is up to
            // `endReview`.
            Button(
                onClick = viewModel::endReview,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("btnReview"),
            ) { Text("Review", fontWeight = FontWeight.Bold) }
        }
    }
}

/** One card per worklist line, keyed by the line's key. */
private fun LazyListScope.worklistItems(items: List<AuditItemUi>, onItem: (String) -> Unit) {
    // Keying by the line key keeps each card's identity when lines move. The tap lambda is
    // remembered per `onItem` and item, so it is rebuilt only when one of them changes.
    items(items, key = { it.key }) { item -> WorklistItemCard(item = item, onTap = remember(onItem, item) { { onItem(item.key) } }) }
}

/** A worklist line: what the books say, what was counted, and the variance. */
@Composable
fun WorklistItemCard(item: AuditItemUi, onTap: () -> Unit) {
    // The test tag uses the product code, so two lines sharing a code would share a tag.
    Card(Modifier.fillMaxWidth().clickable(onClick = onTap).automationId("line_${item.productCode}")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.productName, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // A discontinued line gets an error-tinted badge beside its name.
                if (item.isDiscontinued) {
                    Box(Modifier.background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(6.dp))) {
                        `ComposableSingletons$StockAuditScreenKt`.discontinuedLabel()
                    }
                }
            }
            // The category is added only when it is non-null.
            Text(
                "${item.productCode} · ${item.barcode}" + (item.category?.let { " · $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // Counted, variance and reason are each added only when present. With computed stock
            // 10, counted 8 and `isVariance` set, the line reads "On hand 10 · counted 8 ·
            // variance " followed by `item.variance`, and the whole line turns error-coloured.
            Text(
                "On hand ${item.computedStock.toPlainString()}" +
                    (item.counted?.let { " · counted ${it.toPlainString()}" } ?: "") +
                    (if (item.isVariance) " · variance ${item.variance.toPlainString()}" else "") +
                    (item.reason?.let { " · " + reasonLabel(it) } ?: ""),
                color = if (item.isVariance) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/** The count of one line: the keypad pad, steps of one, and the reason for a variance. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CountSheet(state: StockAuditUiState, viewModel: StockAuditViewModel) {
    // Without a count item the sheet draws nothing.
    val item = state.countItem ?: return
    // The pad opens with the sheet, remembering what was there so cancel can put it back.
    LaunchedEffect(item.key) { viewModel.openCountPad() }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp).automationId("countSheet"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.productName, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            IconButton(
                onClick = viewModel::closeSheet,
                modifier = Modifier.automationId("closeSheet"),
                content = `ComposableSingletons$StockAuditScreenKt`.closeIcon,
            )
        }
        // Sold and bought since the last count are shown, so the auditor can see how the on-hand
        // figure moved.
        Text("On hand ${item.computedStock.toPlainString()} · sold ${item.soldSinceLast.toPlainString()} · bought ${item.purchasedSinceLast.toPlainString()}")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // −1 and +1 go through `incrementCount`. The value between them shows a dash while
            // `countText` is empty, and tapping it reopens the pad.
            OutlinedButton(onClick = { viewModel.incrementCount(-1) }) { Text("−1") }
            Text(
                state.countText.ifEmpty { "–" },
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp).clickable(onClick = viewModel::openCountPad)
                    .automationId("countValue"),
            )
            OutlinedButton(onClick = { viewModel.incrementCount(1) }) { Text("+1") }
        }
        if (state.padOpen) {
            // These pad keys differ from the shelf keypad: C clears, ⌫ deletes one digit, and each
            // key calls its own view model method instead of one shared handler.
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("C", "0", "⌫")).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { key ->
                        OutlinedButton(
                            onClick = {
                                when (key) {
                                    "C" -> viewModel.clearCount()
                                    "⌫" -> viewModel.countBackspace()
                                    else -> viewModel.countDigit(key)
                                }
                            },
                            modifier = Modifier.weight(1f).automationId("pad_$key"),
                        ) { Text(key, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            Row {
                // Cancel and OK appear only while the pad is open.
                TextButton(onClick = viewModel::cancelCountPad, content = `ComposableSingletons$StockAuditScreenKt`.keypadCancelText)
                TextButton(onClick = viewModel::confirmCountPad) { Text("OK") }
            }
        }
        // The reason chips appear only once `countText` parses as a number that differs from
        // computed stock. `compareTo` ignores scale, so 5.0 against 5 counts as equal and asks for
        // no reason. Empty or unparsable text asks for none either.
        val counted = state.countText.toBigDecimalOrNull()
        if (counted != null && counted.compareTo(item.computedStock) != 0) {
            Text("Why does the count differ?", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VarianceReason.entries.forEach { reason ->
                    FilterChip(
                        selected = state.countReason == reason,
                        onClick = { viewModel.pickReason(reason) },
                        label = { Text(reasonLabel(reason)) },
                        modifier = Modifier.automationId("reason_${reason.name}"),
                    )
                }
            }
        }
        // Save count is never disabled here. A missing count or reason is left for `saveCount` to
        // handle.
        Button(
            onClick = viewModel::saveCount,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("btnSaveCount"),
        ) { Text("Save count", fontWeight = FontWeight.Bold) }
    }
}

/** Counted lines and their variances before the audit is posted. */
@Composable
private fun ReviewStep(state: StockAuditUiState, viewModel: StockAuditViewModel) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // The summary adds the net variance value to the worklist's progress figures.
            Text(
                "Counted ${state.countedCount} of ${state.totalItems} · ${state.variancesFlagged} variances · net ${state.netVarianceValue.toPlainString()}",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.automationId("reviewSummary"),
            )
        }
        item(content = `ComposableSingletons$StockAuditScreenKt`.reviewNoteItem)
        // Only counted lines are listed. A tap calls `openCount` for the line and then
        // `backToWorklist`, in that order, within the same click.
        items(state.items.filter { it.isCounted }, key = { it.key }) { item -> WorklistItemCard(item) { viewModel.openCount(item.key); viewModel.backToWorklist() } }
        item {
            // Post is disabled while `state.busy` is set.
            Button(
                onClick = viewModel::post,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("btnPost"),
            ) { Text("Post audit", fontWeight = FontWeight.Bold) }
        }
        item {
            OutlinedButton(onClick = viewModel::backToWorklist, modifier = Modifier.fillMaxWidth()) { Text("Back to worklist") }
        }
    }
}

/** The posted (or queued) audit's reference, and a new audit. */
@Composable
private fun PostedStep(state: StockAuditUiState, viewModel: StockAuditViewModel) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Audit posted", fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
        // The reference is shown exactly as the state gives it.
        Text(state.postedReference, fontSize = 18.sp, modifier = Modifier.automationId("postedReference"))
        Button(
            onClick = viewModel::newAudit,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("btnNewAudit"),
        ) { Text("New audit", fontWeight = FontWeight.Bold) }
    }
}

/**
 * The `when` names every `AuditPurpose` with no else branch, so adding an entry stops the build
 * until it has a label.
 */
private fun purposeLabel(purpose: AuditPurpose): String = when (purpose) {
    AuditPurpose.Periodic -> "Periodic"
    AuditPurpose.SpotCheck -> "Spot check"
    AuditPurpose.YearEnd -> "Year end"
    AuditPurpose.Investigation -> "Investigation"
}

/**
 * The `when` names every `VarianceReason` with no else branch. Each new reason needs a label here
 * before the code builds.
 */
private fun reasonLabel(reason: VarianceReason): String = when (reason) {
    VarianceReason.TheftShrinkage -> "Theft / shrinkage"
    VarianceReason.DamagedExpired -> "Damaged / expired"
    VarianceReason.Miscount -> "Miscount"
    VarianceReason.SupplierShortOverage -> "Supplier short / over"
}
