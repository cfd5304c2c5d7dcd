/*
 * Draws the Quick Receive feature in Compose: a scaffold with a top bar and a bottom bar, a status
 * line, and one page picked by state.destination. On top of that it can add a bottom sheet picked
 * by state.sheet, a discard dialog, the settlement PIN and payout sheets, and a camera overlay.
 * Every page reads the QuickReceiveUiState collected from the view model. Most actions go back to
 * QuickReceiveViewModel, directly or through handler objects built from vm. Leaving the feature
 * goes through the callbacks passed in. UI-only state, such as the camera mode, open dialogs, the
 * keypad target and the pending photo file, lives in remember slots, so a page changes only when
 * the view model publishes new state or a slot changes.
 */
package com.garnevel.quickreceive.ui

// QuickReceiveScreen lives in this file, not in QuickReceiveScreen.kt: the decompiled
// `ComposableSingletons$QuickReceiveScreenKt` beside it holds that file's singleton lambdas, and the
// compiler would make a class of the same name.

import androidx.activity.compose.BackHandler
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.KhaiDAccount
import com.garnevel.core.designsystem.components.KhaiDBottomBar
import com.garnevel.core.designsystem.components.KhaiDMenuItem
import com.garnevel.core.designsystem.components.KhaiDNavItem
import com.garnevel.core.designsystem.components.KhaiDSyncState
import com.garnevel.core.designsystem.components.KhaiDTopBar
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.OffTillPayoutMethod
import com.garnevel.core.stockops.PaidAtDelivery
import com.garnevel.core.stockops.SettlementBucket
import com.garnevel.core.stockops.automationId
import com.garnevel.core.stockops.parcel.Carriers
import com.garnevel.core.stockops.parcel.ParcelReceiveScreen
import com.garnevel.core.stockops.parcel.ParcelReceiveState
import com.garnevel.core.stockops.ui.EmployeePinSheet
import com.garnevel.core.stockops.ui.LineCard
import com.garnevel.core.stockops.ui.PinCapability
import com.garnevel.core.stockops.ui.SettlementDetailContentTypeIndex
import com.garnevel.core.stockops.ui.SettlementDetailDefaultContentType
import com.garnevel.core.stockops.ui.SettlementDetailItemContent
import com.garnevel.core.stockops.ui.SettlementDetailKeyIndex
import com.garnevel.core.stockops.ui.SettlementListContentTypeIndex
import com.garnevel.core.stockops.ui.SettlementListDefaultContentType
import com.garnevel.core.stockops.ui.SettlementListItemContent
import com.garnevel.core.stockops.ui.SettlementListKeyIndex
import com.garnevel.quickreceive.R
import java.math.BigDecimal
import kotlinx.coroutines.launch

// ── Shell: top bar, bottom bar and the section the bottom bar highlights ─────────────────────

/** Which bottom-bar section the receive is in; the connected flow belongs to consigning. */
fun receiveNavSection(state: QuickReceiveUiState, connected: Boolean): ReceiveNavSection = when {
    // The branches are checked top to bottom, so their order decides ties. A connected flow always
    // counts as Consign. The Settlements destination wins over any visit kind, and a Collection
    // visit is tested before a Delivery visit. For example, destination Deliveries with a
    // Collection visit gives Collect, not Consign, because the Collection branch comes first.
    connected -> ReceiveNavSection.Consign
    state.destination == QuickReceiveDestination.Settlements -> ReceiveNavSection.Settle
    state.consignmentVisit == ConsignmentVisitKind.Collection -> ReceiveNavSection.Collect
    // A Delivery visit and the Deliveries page both count as Consign. Every other state falls to
    // Receive, including Start, Scan or Review with no visit kind.
    state.consignmentVisit == ConsignmentVisitKind.Delivery ||
        state.destination == QuickReceiveDestination.Deliveries -> ReceiveNavSection.Consign
    else -> ReceiveNavSection.Receive
}

/** The Receive top bar: store and device, pending sync count, settings and printer entries. */
@Composable
fun QuickReceiveTopBar(
    state: QuickReceiveUiState,
    vm: QuickReceiveViewModel,
    onOpenSettings: () -> Unit,
    onOpenPrinter: () -> Unit,
) {
    // The signed-in employee comes from vm.session and is collected with the lifecycle, so the bar
    // updates when someone signs in or out. While nobody is signed in (null), the account line
    // shows the device label instead of a name.
    val employee by vm.session.employee.collectAsStateWithLifecycle()
    val who = employee?.name ?: state.deviceLabel
    // Blank parts are dropped before joining, so a missing store or device leaves no stray
    // separator. For example, store "Main" with a blank device label gives "Main". The bar shows
    // Pending only when pendingSyncCount is above zero; zero or less shows Synced.
    KhaiDTopBar(
        appMark = painterResource(R.drawable.khaid_app_mark),
        title = stringResource(R.string.app_name),
        subtitle = listOf(state.storeName, state.deviceLabel).filter { it.isNotBlank() }.joinToString(" · "),
        sync = if (state.pendingSyncCount > 0) KhaiDSyncState.Pending(state.pendingSyncCount) else KhaiDSyncState.Synced,
        account = KhaiDAccount(who, state.storeName),
        menu = listOf(
            KhaiDMenuItem(stringResource(R.string.quickreceive_nav_settings), Icons.Outlined.Settings, onOpenSettings),
            KhaiDMenuItem(stringResource(R.string.printer_section), Icons.Outlined.Print, onOpenPrinter),
        ),
    )
}

/** Receive, consign, collect and settle, with [section] highlighted. */
@Composable
fun ReceiveBottomBar(
    section: ReceiveNavSection,
    onReceive: () -> Unit,
    onConsign: () -> Unit,
    onCollect: () -> Unit,
    onSettle: () -> Unit,
) {
    // The four items come in a fixed order: receive, consign, collect, settle. Each selected flag
    // compares the single section value with a different constant, so at most one item is
    // highlighted. The testTag values are the handles UI tests use to find each item.
    KhaiDBottomBar(
        listOf(
            KhaiDNavItem(stringResource(R.string.quickreceive_nav_receive), Icons.Outlined.MoveToInbox, section == ReceiveNavSection.Receive, onReceive, testTag = "navReceive"),
            KhaiDNavItem(stringResource(R.string.quickreceive_nav_consign), Icons.Outlined.LocalShipping, section == ReceiveNavSection.Consign, onConsign, testTag = "navConsign"),
            KhaiDNavItem(stringResource(R.string.quickreceive_nav_collect), Icons.Outlined.Inventory2, section == ReceiveNavSection.Collect, onCollect, testTag = "navCollect"),
            KhaiDNavItem(stringResource(R.string.settlement_tab), Icons.Outlined.Payments, section == ReceiveNavSection.Settle, onSettle, testTag = "navSettle"),
        ),
    )
}

// ── The screen ─────────────────────────────────────────────────────────────────────────────────

/**
 * Quick Receive: the start page with purchase orders and parcels, document capture and reading,
 * scanning, review and posting, consignment deliveries, collections and settlements.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickReceiveScreen(
    vm: QuickReceiveViewModel,
    onOpenConnected: () -> Unit,
    onOpenCounterReceive: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The state is collected with the lifecycle, and every read of state below recomposes when the
    // view model publishes. scope launches suspend work from click callbacks and lives as long as
    // this composable. When cameraMode is non-null, the camera overlay at the end of this function
    // is shown.
    val state by vm.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var cameraMode by remember { mutableStateOf<DocumentCaptureMode?>(null) }

    // Back walks the flow; at Start it is left to the activity.
    BackHandler(enabled = QuickReceiveBack.resolve(state) != QuickReceiveBack.Exit) { vm.onBackPressed() }
    // While this screen shows, wedge-scanner reads come here.
    DisposableEffect(vm) {
        // This turns on wedge-scanner routing to this screen; the matching off-switch comes from
        // the disposable below. Because the effect is keyed on vm, a new view model runs the
        // off-switch on the old one and the on-switch on the new one.
        vm.setHardwareScanActive(true)
        // The last expression of a DisposableEffect block must be a DisposableEffectResult. So
        // this call's result is what runs when the screen leaves composition or vm changes, and it
        // undoes the line above.
        SetHardwareScanInactiveOnDispose(vm)
    }
    // The built-in scanner service runs while this screen shows.
    DisposableEffect(vm) {
        // The scanner service uses its own effect, separate from the routing flag, so each start
        // has its own paired stop. The object returned here is the disposal that stops the service
        // when the screen goes.
        vm.startHardwareScanner()
        StopHardwareScannerOnDispose(vm)
    }
    // The camera opens once the permission is there; a refusal is said in the status line.
    val context = LocalContext.current
    // The permission callback receives only a granted flag, not the mode that was asked for. So
    // the requested mode is kept here while the system dialog is up, and the callback reads it
    // back.
    var askedCameraMode by remember { mutableStateOf<DocumentCaptureMode?>(null) }
    // On grant, the mode that was asked for becomes the open camera mode. On refusal, the view
    // model reports the denial. Either way the request is then cleared. If nothing was asked when
    // the result comes, a grant sets cameraMode to null and no camera opens.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraMode = askedCameraMode else vm.onCameraPermissionDenied()
        askedCameraMode = null
    }
    // The permission is checked on every tap, because it can be revoked while the app runs. If it
    // is already granted, the overlay opens at once. Otherwise the mode is stored and the system
    // request starts. Example: the first tap on long receipt without permission stores
    // LongReceipt, and a grant then opens the overlay in LongReceipt mode.
    val openCamera: (DocumentCaptureMode) -> Unit = { mode ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraMode = mode
        } else {
            askedCameraMode = mode
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    // Keyed on vm, this runs once per view model, not on every recomposition. Each call builds a
    // function that receives the effect's CoroutineScope and is run with it, the rejected refresh
    // first and then the credit job. That scope is cancelled when the screen leaves composition or
    // vm changes.
    LaunchedEffect(vm) {
        RefreshRejected(vm)(this)
        RefreshAiCreditJob(vm)(this)
    }

    // The bottom bar always passes false for connected, because this screen is not the connected
    // flow. Consign and Collect both start a consignment visit and differ only in the visit kind
    // they pass.
    Scaffold(
        topBar = { QuickReceiveTopBar(state, vm, onOpenSettings, onOpenSettings) },
        bottomBar = {
            ReceiveBottomBar(
                receiveNavSection(state, false),
                GoToReceiveHomeAction(vm),
                { vm.startConsignmentVisit(ConsignmentVisitKind.Delivery) },
                { vm.startConsignmentVisit(ConsignmentVisitKind.Collection) },
                {
                    // The Settle tap moves to the settlements page and then asks for a refresh. So
                    // every tap reloads the list, even when that page is already showing.
                    vm.goToSettlements()
                    vm.refreshSettlements()
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The status line sits above the page box and composes nothing when the status is
            // blank. This way every page shares one message area without reserving space for it.
            StatusLine(state.status)
            // With weight 1f the Box takes the height left under the status line. Each page's lazy
            // list then scrolls inside that area instead of growing the column past the screen.
            Box(Modifier.weight(1f)) {
                // The when covers every destination, so each destination renders exactly one page.
                // A new destination value must get a branch here before this compiles.
                when (state.destination) {
                    QuickReceiveDestination.Start ->
                        StartPage(state, vm, onOpenConnected, onOpenCounterReceive, openCamera)
                    // The parcel page has no access to the receive state. It gets a
                    // ParcelReceiveState built from the parcel fields, with the carrier list
                    // chosen by state.country, and its three actions come back as handler objects
                    // bound to vm.
                    QuickReceiveDestination.Parcels -> ParcelReceiveScreen(
                        state = ParcelReceiveState(
                            parcels = state.parcels,
                            pendingIds = state.parcelsPendingArrival,
                            carriers = Carriers.selectable(state.country),
                            loading = state.loadingParcels,
                        ),
                        onRefresh = RefreshParcelsRef(vm),
                        onReceive = ReceiveParcelRef(vm),
                        onCreateAndReceive = CreateAndReceiveParcelRef(vm),
                    )
                    QuickReceiveDestination.Deliveries -> DeliveriesPage(state, vm)
                    QuickReceiveDestination.Settlements -> SettlementsPage(state, vm)
                    QuickReceiveDestination.VendorPicker -> VendorPickerPage(state, vm)
                    QuickReceiveDestination.Scan -> ScanPage(state, vm)
                    QuickReceiveDestination.NewVendorItem -> NewVendorItemPage(state, vm)
                    QuickReceiveDestination.Documents -> DocumentsPage(state, vm, openCamera)
                    QuickReceiveDestination.Review -> ReviewPage(state, vm)
                    QuickReceiveDestination.Collect -> CollectPage(state, vm)
                    QuickReceiveDestination.Posted -> PostedPage(state, vm)
                }
            }
        }
    }

    // Sheets are composed after the Scaffold so they draw above it. state.sheet is a single value,
    // so at most one of these sheets is open at a time. Quantity, DeliveryDetail and Match return
    // early and draw nothing while the data they need is missing from state.
    when (state.sheet) {
        QuickReceiveSheet.None -> Unit
        QuickReceiveSheet.Quantity -> QuantitySheet(state, vm)
        QuickReceiveSheet.NewProduct -> NewProductSheet(state, vm)
        QuickReceiveSheet.ProductSearch -> ProductSearchSheet(state, vm)
        QuickReceiveSheet.DeliveryDetail -> DeliveryDetailSheet(state, vm)
        QuickReceiveSheet.Match -> MatchSheet(state, vm)
        QuickReceiveSheet.PayChoice -> PayChoiceSheet(vm)
    }

    // The dialog stays up while confirmDiscard is true. Dismissing it from outside and pressing
    // cancel use the same handler, so only the confirm button discards the receive.
    if (state.confirmDiscard) {
        AlertDialog(
            onDismissRequest = DismissDiscardPromptRef(vm),
            confirmButton = {
                TextButton(onClick = DiscardReceiveRef(vm), modifier = Modifier.automationId("discardConfirm"),
                    content = `ComposableSingletons$QuickReceiveScreenKt`.discardConfirmText)
            },
            dismissButton = {
                TextButton(onClick = DismissDiscardPromptRef(vm),
                    content = `ComposableSingletons$QuickReceiveScreenKt`.discardCancelText)
            },
            title = `ComposableSingletons$QuickReceiveScreenKt`.discardTitleText,
            text = `ComposableSingletons$QuickReceiveScreenKt`.discardMessageText,
        )
    }

    // Settlement payout: a PIN proves who pays, then the payout method is asked.
    if (state.settlementPinPurpose == SettlementPinPurpose.RecordPayment) {
        // The PIN sheet appears only while the purpose is RecordPayment. PIN checks go through
        // vm.resolvePin and are throttled by vm.pinLimiter. Once verified, the entered PIN is
        // passed to askForPayoutMethod, and the employee argument is ignored.
        EmployeePinSheet(
            title = stringResource(R.string.settlement_pin_title),
            caption = stringResource(R.string.settlement_pin_payment_caption),
            limiter = vm.pinLimiter,
            strings = rememberPinSheetStrings(),
            capability = PinCapability.RecordPayment,
            resolve = { pin -> vm.resolvePin(pin) },
            onDismiss = DismissPinHandler(vm),
            onVerified = { _, pin -> vm.askForPayoutMethod(pin) },
            demoRoster = vm.demoRoster(),
        )
    }
    // The payout-method sheet shows while settlementPayoutPin is set and works on the open
    // settlement detail. The chosen method and an optional reference, null when none is given, go
    // to recordSettlementPayment.
    if (state.settlementPayoutPin != null) {
        PayoutMethodSheet(
            busy = state.settlementBusy,
            settlement = state.openSettlementDetail,
            onDismiss = DismissPayoutMethodHandler(vm),
            onConfirm = { method: OffTillPayoutMethod, reference: String? -> vm.recordSettlementPayment(method, reference) },
        )
    }

    // The overlay is composed last, so it covers the pages and sheets. Every callback sets
    // cameraMode to null before handling its result, so the overlay closes even when reading the
    // photo or saving the parts then takes time or fails.
    cameraMode?.let { mode ->
        CameraCaptureOverlay(
            mode = mode,
            onClose = { cameraMode = null },
            onCaptured = { file ->
                cameraMode = null
                scope.launch { readCapturedPhoto(file, vm) }
            },
            onLongReceiptDone = { files ->
                cameraMode = null
                scope.launch {
                    // Each captured file becomes a pair of its name and its full contents. The
                    // files are read inside the coroutine rather than in the callback, and
                    // readBytes loads each whole file into memory.
                    vm.addLongReceiptParts(files.map { it.name to it.readBytes() })
                }
            },
            onError = { message ->
                cameraMode = null
                vm.onCameraError(message)
            },
        )
    }
}

/** The latest status, red when it is an error. */
@Composable
private fun StatusLine(status: QuickReceiveStatus) {
    // A blank status returns before anything is composed, so the line takes no space on screen.
    if (status.isBlank) return
    // When a string resource id is set, it wins and is formatted with messageArgs spread as
    // varargs. Only when the id is null is the raw text shown.
    val text = status.messageId?.let { stringResource(it, *status.messageArgs.toTypedArray()) } ?: status.text
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).automationId("receiveStatus"),
        color = if (status.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

// ── Start ──────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun StartPage(
    state: QuickReceiveUiState,
    vm: QuickReceiveViewModel,
    onOpenConnected: () -> Unit,
    onOpenCounterReceive: () -> Unit,
    onCamera: (DocumentCaptureMode) -> Unit,
) {
    // The order row content is remembered per orders list and rebuilt only when that list changes.
    // The select handler built from vm is taken at that time.
    val orders = state.purchaseOrders
    val orderContent = remember(orders) { StartScreenOrderContent(orders, SelectPurchaseOrderRef(vm)) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.automationId("startScreen")) {
        // The rejected card is the first row and appears only while there are rejected receives,
        // so an empty list adds no row.
        if (state.rejected.isNotEmpty()) {
            item { RejectedCard(state, vm) }
        }
        // Tapping the banner first starts a fresh receive in the view model. It then asks for the
        // camera in single-page mode through openCamera, which may first show the permission
        // request.
        item {
            Card(
                modifier = Modifier.fillMaxWidth().automationId("snapSlip").clickable {
                    vm.startFreshReceiving()
                    onCamera(DocumentCaptureMode.SinglePage)
                },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
                content = { `ComposableSingletons$QuickReceiveScreenKt`.snapBannerContent() },
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = StartFreshReceivingRef(vm), modifier = Modifier.weight(1f).automationId("startFresh")) {
                    Text(stringResource(R.string.receive_fresh_receiving))
                }
                OutlinedButton(onClick = GoToParcelsRef(vm), modifier = Modifier.weight(1f).automationId("openParcels")) {
                    Text(stringResource(R.string.parcels_entry_title))
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onOpenCounterReceive, modifier = Modifier.weight(1f).automationId("openCounterReceive")) {
                    Text(stringResource(R.string.counter_receive_entry_title))
                }
                OutlinedButton(onClick = onOpenConnected, modifier = Modifier.weight(1f).automationId("openConnected")) {
                    Text(stringResource(R.string.quickreceive_nav_connected))
                }
            }
        }
        item {
            Row {
                SectionLabel(stringResource(R.string.receive_orders_caption))
                Spacer(Modifier.weight(1f))
                TextButton(onClick = RefreshPurchaseOrdersRef(vm)) { Text(stringResource(R.string.receive_orders_refresh)) }
            }
        }
        // There are three cases. While loading with no orders yet, a spinner shows. When loaded
        // and empty, the no-orders card shows. Otherwise the order rows show. A refresh that runs
        // while orders are already listed keeps the old rows visible instead of the spinner.
        if (state.loadingPurchaseOrders && orders.isEmpty()) {
            item(content = progressItem)
        } else if (orders.isEmpty()) {
            item(content = `ComposableSingletons$QuickReceiveScreenKt`.noOrdersCardItem)
        } else {
            // Each row's key is the purchase order id taken from the orders list. If the key
            // helper returns null, the row falls back to its index, so every row still has a key.
            items(
                orders.size,
                key = { index -> StartScreenKey({ (it as com.garnevel.core.stockops.QuickReceivePurchaseOrder).purchaseOrderId }, orders)(index) ?: index },
                contentType = StartScreenContentType(StartScreenDefaultKey, orders),
            ) { index -> orderContent.invoke(this, index) }
        }
    }
}

/** Receives the back office refused; they stay listed until dismissed. */
@Composable
private fun RejectedCard(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // The card uses the error container colours so that refused receives stand apart from the
    // normal start content.
    Card(
        modifier = Modifier.fillMaxWidth().automationId("rejectedReceives"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.receive_rejected_title), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
            Text(stringResource(R.string.receive_rejected_hint), fontSize = 12.sp, color = MaterialTheme.colorScheme.onErrorContainer)
            // Each refused receive is one line of text, "supplier: error", with no row actions.
            // The single button below dismisses all of them together.
            state.rejected.forEach { rejected ->
                Text("${rejected.supplierName}: ${rejected.error}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onErrorContainer)
            }
            TextButton(onClick = DismissRejectedRef(vm), content = { rejectedDismissText() })
        }
    }
}

// ── Documents ──────────────────────────────────────────────────────────────────────────────────

@Composable
private fun DocumentsPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel, onCamera: (DocumentCaptureMode) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetMultipleContents returns an empty list when the picker is cancelled. In that case no
    // coroutine starts. Otherwise the chosen pages are handed to pickDocumentPages in this page's
    // scope, with the context it needs.
    val pickPages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { pickDocumentPages(vm, context, uris) }
    }
    val pending = state.pendingDocumentPages
    // The long-receipt positions are computed from the pending pages and recomputed only when that
    // list changes, not on every recomposition.
    val positions = remember(pending) { pending.longReceiptPositions() }
    // editingDocument and editingSupplier are page-local flags. Setting one opens its dialog at
    // the end of this function, and the dialog's close callback clears it.
    var editingDocument by remember { mutableStateOf<QuickReceiveDocumentUi?>(null) }
    var editingSupplier by remember { mutableStateOf(false) }
    val pendingContent = PendingDocumentItem(pending, state, positions, { }, RemovePendingDocumentPageRef(vm))
    // Tapping an attached document sets editingDocument, which opens DocumentNumberDialog below.
    // The remove action goes straight to the view model.
    val documentContent = DocumentItem(state.documents, { editingDocument = it }, RemoveDocumentRef(vm))
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.automationId("documentsScreen")) {
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                IconButton(onClick = vm::goBackFromDocuments, modifier = Modifier.automationId("documentsBack"), content = `ComposableSingletons$QuickReceiveScreenKt`.documentsBackIcon)
                Text(stringResource(R.string.receive_documents_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        item { AiCreditLine(state) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per document type, and the selected chip is the type in state.
                // The label shows invoice for Invoice and delivery note for every other type.
                QuickReceiveDocType.entries.forEach { type ->
                    FilterChip(
                        selected = state.documentType == type,
                        onClick = { SelectDocumentTypeRef(vm)(type) },
                        label = {
                            Text(stringResource(if (type == QuickReceiveDocType.Invoice) R.string.receive_doc_type_invoice else R.string.receive_doc_type_delivery_note))
                        },
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onCamera(DocumentCaptureMode.SinglePage) }, modifier = Modifier.weight(1f).automationId("capturePage")) {
                    Text(stringResource(R.string.receive_document_photo))
                }
                OutlinedButton(onClick = { onCamera(DocumentCaptureMode.LongReceipt) }, modifier = Modifier.weight(1f).automationId("captureLongReceipt")) {
                    Text(stringResource(R.string.receive_long_receipt))
                }
            }
        }
        item {
            OutlinedButton(onClick = { pickPages.launch("*/*") }, modifier = Modifier.fillMaxWidth().automationId("pickPages")) {
                Text(stringResource(R.string.receive_add_files))
            }
        }
        if (pending.isNotEmpty()) {
            item(content = `ComposableSingletons$QuickReceiveScreenKt`.pagesReadyLabelItem)
            items(
                pending.size,
                key = PendingItemKey({ it.id }, pending),
                contentType = PendingItemContentType({ null }, pending),
            ) { index -> pendingContent(this, index) }
            item(content = `ComposableSingletons$QuickReceiveScreenKt`.addAllPagesCardItem)
            item {
                // Reading the pages is blocked while a read is running or when the credit is
                // Empty. When credit is unknown (null), the button stays enabled. Example:
                // aiCredit null with analyzingDocument false leaves it clickable.
                Button(
                    onClick = AnalyzePendingDocumentsAction(vm),
                    enabled = !state.analyzingDocument && state.aiCredit?.state != com.garnevel.core.stockops.AiCreditState.Empty,
                    modifier = Modifier.fillMaxWidth().automationId("readPages"),
                ) { Text(stringResource(R.string.receive_read_pages)) }
            }
        }
        // The paused card uses the same Empty test that disables the read button, so the two
        // always appear together.
        if (state.aiCredit?.state == com.garnevel.core.stockops.AiCreditState.Empty) {
            item(content = `ComposableSingletons$QuickReceiveScreenKt`.scanPausedCardItem)
        }
        if (state.analyzingDocument) item(content = progressItem)
        if (state.documents.isNotEmpty()) {
            item(content = `ComposableSingletons$QuickReceiveScreenKt`.attachedLabelItem)
            // Attached documents are keyed by their id, falling back to the index when no key is
            // found, so rows keep their place when a document is removed.
            items(
                state.documents.size,
                key = { index -> DocumentItemKey({ it.id }, state.documents)(index) ?: index },
                contentType = DocumentItemContentType({ null }, state.documents),
            ) { index -> documentContent(this, index) }
        }
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.documentRef,
                    onValueChange = vm::onDocumentRefChange,
                    modifier = Modifier.weight(1f).automationId("documentRef"),
                    label = { Text(stringResource(R.string.receive_document_no)) },
                    singleLine = true,
                )
                TextButton(onClick = vm::scanDocumentReference) { Text(stringResource(R.string.receive_add)) }
            }
        }
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.receive_supplier), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        state.supplierName.ifBlank { stringResource(R.string.receive_supplier_unknown) },
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.automationId("supplierName"),
                    )
                }
                TextButton(onClick = { editingSupplier = true }, modifier = Modifier.automationId("supplierEdit")) {
                    Text(stringResource(R.string.receive_supplier_edit))
                }
            }
        }
        item {
            Button(onClick = GoToScanAction(vm), modifier = Modifier.fillMaxWidth().automationId("documentsContinue")) {
                Text(stringResource(R.string.receive_scan_item))
            }
        }
    }
    // The dialog gets a close callback that clears editingDocument, which removes the dialog on
    // the next composition.
    editingDocument?.let { doc -> DocumentNumberDialog(doc, vm) { editingDocument = null } }
    if (editingSupplier) SupplierPickerDialog(state, vm) { editingSupplier = false }
}

/** The AI-reading credit: what is left, low and empty warnings. */
@Composable
private fun AiCreditLine(state: QuickReceiveUiState) {
    // With no credit known, the line returns early and composes nothing.
    val credit = state.aiCredit ?: return
    val text = when (credit.state) {
        com.garnevel.core.stockops.AiCreditState.Empty -> stringResource(R.string.receive_credit_empty_banner)
        com.garnevel.core.stockops.AiCreditState.Low -> stringResource(R.string.receive_credit_low_banner)
        com.garnevel.core.stockops.AiCreditState.Healthy -> stringResource(R.string.receive_credit_left)
    }
    // The text is the state's label, then the balance formatted by credit.money, then the scans
    // left in brackets. Only Healthy uses the muted colour; Low and Empty both show in the error
    // colour.
    Text(
        "$text: ${credit.money(credit.balance)} (${credit.scansLeft})",
        modifier = Modifier.automationId("aiCredit"),
        fontSize = 13.sp,
        color = if (credit.state == com.garnevel.core.stockops.AiCreditState.Healthy) MaterialTheme.colorScheme.onSurfaceVariant
        else MaterialTheme.colorScheme.error,
    )
}

// ── Scan ───────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun ScanPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // Expected lines have a positive expected quantity and nothing received yet. A line from an
    // order with 5 expected and 0 scanned is expected. Once its quantity is 1, it moves to another
    // group.
    val expected = state.lines.filter { it.expectedQuantity.signum() > 0 && it.quantity == 0 }
    // Items scanned off the shelf with nothing on a slip or order behind them are a plain cart:
    // plus, minus and remove. Everything else keeps the slip card with its in/back steppers.
    val cart = state.lines.filter { it !in expected && it.isPlainCartLine }
    // Scanned lines are everything not already expected or cart, so the three groups never overlap
    // and together hold every line. Example: expected 5 with quantity 2 is not expected (quantity
    // is non-zero) and not cart (expected is non-zero), so it lands here.
    val scanned = state.lines.filter { it !in expected && it !in cart }
    val openMatch = OpenMatchSheetRef(vm)
    // Row content reports line ids as strings, but the view model takes UUIDs. Each id is parsed
    // with UUID.fromString, which throws IllegalArgumentException on a malformed id.
    val lineContent = ScanScreenLineContent(
        scanned,
        { id -> openMatch(java.util.UUID.fromString(id)) },
        { id -> ConfirmTopSuggestionRef(vm)(java.util.UUID.fromString(id)) },
        { id, delta -> vm.incrementLine(id, delta) },
        IncrementReturnRef(vm),
    )
    // Expected rows offer only matching and a quantity edit, with ids parsed to UUID as for
    // scanned lines.
    val expectedContent = ScanScreenEditContent(
        expected,
        { id -> OpenExpectedLineMatchSheetRef(vm)(java.util.UUID.fromString(id)) },
        { id -> EditLineQuantityRef(vm)(java.util.UUID.fromString(id)) },
    )
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.automationId("scanScreen")) {
        item {
            Text(
                if (state.consignmentDelivery) stringResource(R.string.consignment_delivery_title) else stringResource(R.string.receive_scan_item),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            state.selectedVendor?.let { Text(it.name, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // When the view model offers a move to the other tab, a card shows one button for the move
        // and one to skip. It appears only while wrongTabOffer is non-null.
        state.wrongTabOffer?.let { offer ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        // The offer value picks both the action and its label. MoveToConsign calls
                        // moveToConsign and shows the consign label; any other offer calls
                        // moveToReceive.
                        TextButton(onClick = if (offer == WrongTabOffer.MoveToConsign) vm::moveToConsign else vm::moveToReceive, modifier = Modifier.weight(1f)) {
                            Text(stringResource(if (offer == WrongTabOffer.MoveToConsign) R.string.quickreceive_nav_consign else R.string.quickreceive_nav_receive))
                        }
                        TextButton(onClick = DismissWrongTabRef(vm)) { Text(stringResource(R.string.receive_skip)) }
                    }
                }
            }
        }
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.manualBarcode,
                    onValueChange = OnManualBarcodeChangeRef(vm),
                    modifier = Modifier.weight(1f).automationId("manualBarcode"),
                    label = `ComposableSingletons$QuickReceiveScreenKt`.scanFieldHintText,
                    leadingIcon = `ComposableSingletons$QuickReceiveScreenKt`.scanFieldIcon,
                    singleLine = true,
                )
                TextButton(onClick = ScanManualBarcodeRef(vm), modifier = Modifier.automationId("scanBarcode")) {
                    Text(stringResource(R.string.receive_add))
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = OpenProductSearchRef(vm), modifier = Modifier.weight(1f).automationId("openProductSearch")) {
                    Text(stringResource(R.string.match_search_all))
                }
                OutlinedButton(onClick = GoToDocumentsAction(vm), modifier = Modifier.weight(1f).automationId("openDocuments")) {
                    Text(stringResource(R.string.receive_documents_label))
                }
            }
        }
        // The offer card joins the title and the offered value with ": ". Create and skip both go
        // to the view model, which decides when newVendorItemOffer is cleared.
        state.newVendorItemOffer?.let { offer ->
            item {
                Card(modifier = Modifier.fillMaxWidth().automationId("newVendorItemOffer")) {
                    Column(Modifier.padding(12.dp)) {
                        Text(stringResource(R.string.new_item_offer_title) + ": " + offer, fontWeight = FontWeight.Bold)
                        Row {
                            TextButton(onClick = CreateOfferedVendorItemRef(vm)) { Text(stringResource(R.string.new_item_offer_create)) }
                            TextButton(onClick = DismissNewVendorItemOfferRef(vm)) { Text(stringResource(R.string.receive_skip)) }
                        }
                    }
                }
            }
        }
        // The entry card shows only while canCreateVendorItem is true. Tapping it calls
        // openNewVendorItem.
        if (state.canCreateVendorItem) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth().automationId("newVendorItemEntry").clickable { vm.openNewVendorItem() },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                    content = { `ComposableSingletons$QuickReceiveScreenKt`.newItemEntryContent() },
                )
            }
        }
        // The vendor's own product list is added only for consignment deliveries. vendorProducts
        // adds its rows straight into this LazyColumn.
        if (state.consignmentDelivery) {
            vendorProducts(state, vm)
        }
        // The empty-state row is added while there are no lines. The three item blocks below then
        // add no rows, because all groups are empty.
        if (state.lines.isEmpty()) {
            item(content = `ComposableSingletons$QuickReceiveScreenKt`.emptyScanStateItem)
        }
        // Groups render in a fixed order: expected lines first, then cart lines, then scanned
        // lines. Each is keyed by lineId, falling back to the index when no key is found.
        items(
            expected.size,
            key = { index -> ScanScreenEditKey({ (it as QuickReceiveLineUi).lineId }, expected)(index) ?: index },
            contentType = ScanScreenEditContentType(ScanScreenEditDefaultKey, expected),
        ) { index -> expectedContent.invoke(this, index) }
        // A cart row's plus adds exactly one unit through incrementLine. Minus and remove go
        // through their own handlers.
        items(
            cart.size,
            key = CartItemsKeyAt({ it.lineId }, cart),
            contentType = CartItemsContentTypeAt({ CartItemsDefaultContentType(it) }, cart),
        ) { index ->
            CartItemContent(cart, { id -> vm.incrementLine(id, 1) }, DecrementOrRemoveLineHandler(vm), RemoveLineHandler(vm), index)
        }
        items(
            scanned.size,
            key = { index -> ScanScreenKey({ (it as QuickReceiveLineUi).lineId }, scanned)(index) ?: index },
            contentType = ScanScreenContentType(ScanScreenDefaultKey, scanned),
        ) { index -> lineContent.invoke(this, index) }
        // The totals row shows the item count, then the unit count, separated by a slash, for
        // example "…: 3 / 12".
        item {
            Text(
                stringResource(R.string.receive_items_units) + ": ${state.itemCount} / ${state.unitCount}",
                modifier = Modifier.automationId("scanTotals"),
                fontWeight = FontWeight.Bold,
            )
        }
        item {
            Button(onClick = GoToReviewAction(vm), modifier = Modifier.fillMaxWidth().automationId("goToReview")) {
                Text(stringResource(R.string.receive_review_title))
            }
        }
    }
}

/** The chosen vendor's items, tapped to add; retry when they failed to load. */
private fun LazyListScope.vendorProducts(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // Loading comes first and returns after the spinner row. A failure returns after the retry
    // button. Only when neither is set are the suggestions listed. The early returns stop this
    // extension from adding any more rows.
    if (state.loadingVendorProducts) {
        item(content = progressItem)
        return
    }
    if (state.vendorProductsFailed) {
        item {
            TextButton(onClick = RefreshVendorProductsRef(vm), content = `ComposableSingletons$QuickReceiveScreenKt`.vendorItemsRetryText)
        }
        return
    }
    val products = state.vendorProductSuggestions
    // Vendor product rows carry a content type but no key, so they are placed by index. Each row's
    // testTag includes the product code for tests.
    items(products.size, contentType = { VendorItemContentType(it) }) { index ->
        val product = products[index]
        OutlinedButton(
            onClick = VendorProductClick(SelectSearchedProductRef(vm), product),
            modifier = Modifier.fillMaxWidth().automationId("vendorProduct_" + product.code),
        ) { Text(product.name + " · " + product.code) }
    }
}

// ── Review, posting ────────────────────────────────────────────────────────────────────────────

@Composable
private fun ReviewPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // The review list is built from cartLines, not from all lines, so it can hold fewer rows than
    // the scan page.
    val lines = state.cartLines
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.automationId("reviewScreen")) {
        item {
            Text(stringResource(R.string.receive_review_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The header keeps only non-blank parts. With no purchase order (null), that part
            // becomes an empty string and is dropped. Example: supplier "Acme" and no order gives
            // "Acme · " followed by the date.
            Text(
                listOf(state.supplierName, state.selectedPurchaseOrderNo.orEmpty(), state.documentDate.toString())
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Review rows use their own key helpers by lineId. Each row gets match, confirm,
        // plus/minus, return and remove actions, all bound to vm.
        items(
            lines.size,
            key = ReviewItemsKeyAt({ it.lineId }, lines),
            contentType = ReviewItemsContentTypeAt({ ReviewItemsDefaultContentType(it) }, lines),
        ) { index ->
            ReviewItemContent(
                lines,
                OpenMatchSheetRef(vm),
                ConfirmTopSuggestionRef(vm),
                { id, delta -> vm.incrementLine(id, delta) },
                IncrementReturnRef(vm),
                RemoveLineHandler(vm),
                index,
            )
        }
        // The totals add the formatted total cost after the item and unit counts, so the figure
        // posted is visible before submitting.
        item {
            Text(
                stringResource(R.string.receive_items_units) + ": ${state.itemCount} / ${state.unitCount} · " + money(state.totalCost),
                modifier = Modifier.automationId("reviewTotals"),
                fontWeight = FontWeight.Bold,
            )
        }
        item { DocumentChargesCard(state, vm) }
        item { ReceiveDatesCard(state, vm) }
        item {
            OutlinedTextField(
                value = state.note,
                onValueChange = vm::onNoteChange,
                modifier = Modifier.fillMaxWidth().automationId("receiveNote"),
                label = { Text(stringResource(com.garnevel.core.stockops.R.string.parcel_note)) },
            )
        }
        // The post button is disabled while busy, which keeps a second tap from submitting again
        // during a post. Its label names a consignment delivery post when consignmentDelivery is
        // set.
        item {
            Button(
                onClick = SubmitAction(vm),
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().automationId("submitReceive"),
            ) { Text(stringResource(if (state.consignmentDelivery) R.string.consignment_action_post_delivery else R.string.receive_post)) }
        }
    }
}

@Composable
private fun PostedPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // The posted page shows the reference, the payable amount only when one is set, and the
    // back-office notice only while awaitingBackOffice is true.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.automationId("postedScreen")) {
        Text(stringResource(R.string.receive_posted_title), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(state.postedReference, modifier = Modifier.automationId("postedReference"), fontSize = 18.sp)
        state.payableAmount?.let { Text(stringResource(R.string.consignment_payable_to_vendor) + ": " + money(it)) }
        if (state.awaitingBackOffice) {
            Card(content = { `ComposableSingletons$QuickReceiveScreenKt`.awaitingBackOfficeContent() })
        }
        if (state.consignmentDelivery) {
            // The delivery docket button appears only for a consignment delivery; the collection
            // docket below appears only for a collection.
            OutlinedButton(onClick = PrintDocketRef(vm), enabled = !state.printReady, modifier = Modifier.fillMaxWidth().automationId("printDeliveryDocket")) {
                Text(stringResource(R.string.receive_print_vendor_docket))
            }
        }
        if (state.consignmentCollection) {
            OutlinedButton(onClick = PrintCollectionDocketAction(vm), enabled = !state.printReady, modifier = Modifier.fillMaxWidth().automationId("printCollectionDocket")) {
                Text(stringResource(R.string.consignment_action_docket))
            }
        }
        Button(onClick = NewReceiptAction(vm), modifier = Modifier.fillMaxWidth().automationId("newReceipt")) {
            Text(stringResource(R.string.receive_new_receipt))
        }
        TextButton(onClick = DoneAction(vm), modifier = Modifier.automationId("postedDone")) { Text(stringResource(R.string.receive_done)) }
    }
}

// ── Consignment: deliveries, vendors, collection ──────────────────────────────────────────────

@Composable
private fun DeliveriesPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // The list shows visibleDeliveries from state; this page does no filtering of its own.
    val deliveries = state.visibleDeliveries
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.automationId("deliveriesScreen")) {
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(stringResource(R.string.deliveries_title), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Button(onClick = OpenVendorPickerForDeliveryRef(vm), modifier = Modifier.automationId("newDelivery")) {
                    deliveriesAddIcon()
                    Text(stringResource(R.string.deliveries_new))
                }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The range handler is built once per composition of the row and shared by all
                // chips.
                val select = SelectDeliveryRangeRef(vm)
                DeliveryDateRange.entries.forEach { range ->
                    FilterChip(
                        selected = state.deliveryRange == range,
                        onClick = { select(range) },
                        label = {
                            Text(
                                stringResource(
                                    when (range) {
                                        DeliveryDateRange.Today -> R.string.deliveries_range_today
                                        DeliveryDateRange.Week -> R.string.deliveries_range_week
                                        DeliveryDateRange.Month -> R.string.deliveries_range_month
                                        DeliveryDateRange.All -> R.string.deliveries_range_all
                                    },
                                ),
                            )
                        },
                    )
                }
            }
        }
        item {
            OutlinedTextField(
                value = state.deliveryQuery,
                onValueChange = OnDeliveryQueryChangeRef(vm),
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = deliveriesSearchIcon,
                placeholder = { Text(stringResource(R.string.deliveries_search_hint)) },
                singleLine = true,
            )
        }
        item(content = deliveriesHistoryLabel)
        // A spinner shows only while busy with nothing listed, the empty text only when not busy
        // and empty. Otherwise the rows show, and a reload keeps the old rows on screen.
        if (state.busy && deliveries.isEmpty()) {
            item(content = deliveriesLoadingIndicator)
        } else if (deliveries.isEmpty()) {
            item { Text(stringResource(R.string.deliveries_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            val open = OpenDeliveryRef(vm)
            // Deliveries are keyed by goodsReceivingId, falling back to the index when the helper
            // returns null.
            items(
                deliveries.size,
                key = { DeliveriesKeyOf({ (it as com.garnevel.core.stockops.ConsignmentDeliveryDto).goodsReceivingId }, deliveries)(it) ?: it },
                contentType = DeliveriesContentTypeOf(DeliveriesNoKey, deliveries),
            ) { index -> DeliveriesItemContent(index, deliveries, open) }
        }
    }
}

@Composable
private fun VendorPickerPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // The picker title names a collection or a delivery depending on consignmentCollection.
    val vendors = state.visibleVendors
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.automationId("vendorPicker")) {
        item {
            Text(
                stringResource(if (state.consignmentCollection) R.string.consignment_collect_title else R.string.consignment_delivery_title),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        item {
            OutlinedTextField(
                value = state.vendorQuery,
                onValueChange = VendorQueryChangeHandler(vm),
                modifier = Modifier.fillMaxWidth().automationId("vendorSearch"),
                placeholder = { Text(stringResource(R.string.consignment_vendor_search_hint)) },
                singleLine = true,
            )
        }
        // The open-only note is added only for collections.
        if (state.consignmentCollection) item(content = openOnlyNoteItem)
        // Loading shows a spinner. Loaded with no vendors shows a message and a retry. In both
        // cases the rows below add nothing, because an empty list yields zero items.
        if (state.loadingVendors) {
            item(content = progressItem)
        } else if (vendors.isEmpty()) {
            item { Text(stringResource(R.string.consignment_no_vendors), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            item {
                TextButton(onClick = RefreshVendorsHandler(vm), modifier = Modifier.automationId("vendorsRefresh")) {
                    Text(stringResource(R.string.consignment_retry))
                }
            }
        }
        // Vendor rows have no key, so they are placed by index, and tapping one passes that vendor
        // to the select handler.
        val select = SelectVendorHandler(vm)
        items(vendors.size) { index ->
            val vendor = vendors[index]
            Card(onClick = { select(vendor) }, modifier = Modifier.fillMaxWidth().automationId("vendor_" + vendor.code)) {
                Column(Modifier.padding(14.dp)) {
                    Text(vendor.name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(
                        vendor.code + " · " + stringResource(R.string.consignment_vendor_share) + " " + vendor.vendorSharePercent.plain() + "%",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    vendor.openSettlement?.let {
                        Text(stringResource(R.string.consignment_vendor_open_count) + ": " + it.no, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun CollectPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // keypad holds the field being edited. When non-null, the count dialog at the end is shown,
    // and closing the dialog clears it.
    var keypad by remember { mutableStateOf<CountKeypadTarget?>(null) }
    val setCount = SetCountRef(vm)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.automationId("collectScreen")) {
        item {
            Text(stringResource(R.string.consignment_collect_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            state.selectedVendor?.let { Text(it.name + " · " + state.settlementNo, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        item(content = countInstructionsItem)
        if (state.loadingOpenSettlement) item(content = progressItem)
        // Count lines have no key and render in state order. Each row's testTag includes the
        // product code.
        items(state.countLines.size) { index ->
            val line = state.countLines[index]
            Card(modifier = Modifier.fillMaxWidth().automationId("countLine_" + line.productCode)) {
                Column(Modifier.padding(12.dp)) {
                    Text(line.productName, fontWeight = FontWeight.Bold)
                    Text(
                        stringResource(R.string.settlement_delivered) + " " + line.deliveredQuantity.plain() + " · " +
                            stringResource(R.string.settlement_pos_sold) + " " + line.posSoldQuantity.plain(),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The four count fields always appear in this order, each paired with its
                        // label.
                        listOf(
                            CountField.CountedBack to R.string.consignment_stepper_left,
                            CountField.Collected to R.string.consignment_stepper_collected,
                            CountField.Waste to R.string.consignment_stepper_waste,
                            CountField.OwnUse to R.string.consignment_stepper_own_use,
                        ).forEach { (field, label) ->
                            val caption = stringResource(label)
                            val value = when (field) {
                                CountField.CountedBack -> line.countedBack
                                CountField.Collected -> line.collected
                                CountField.Waste -> line.waste
                                CountField.OwnUse -> line.ownUse
                            }
                            // Tapping a field captures its caption, the product name, the current
                            // value as text and that field's limits from the line. The entered
                            // value goes back through setCount with the product id and field.
                            OutlinedButton(
                                onClick = {
                                    keypad = CountKeypadTarget(caption, line.productName, value.plain(), line.limitsFor(field)) { entered ->
                                        setCount(line.productId, field, entered)
                                    }
                                },
                                modifier = Modifier.automationId("count_${field.name}_${line.productCode}"),
                            ) { Text("$caption ${value.plain()}") }
                        }
                    }
                }
            }
        }
        item {
            val totals = state.countTotals
            Text(
                stringResource(R.string.consignment_payable_to_vendor) + ": " + money(totals.payableAmount),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.automationId("collectPayable"),
            )
            // The variance warning shows only when the totals report a variance; the payable
            // amount shows either way.
            if (totals.hasVariance) Text(stringResource(R.string.consignment_variance_warning), color = MaterialTheme.colorScheme.error)
        }
        item {
            Button(onClick = PostCollectionAction(vm), enabled = !state.busy, modifier = Modifier.fillMaxWidth().automationId("postCollection")) {
                Text(stringResource(R.string.consignment_action_post_count))
            }
        }
    }
    keypad?.let { CountKeypadDialog(it) { keypad = null } }
}

// ── Settlements ────────────────────────────────────────────────────────────────────────────────

@Composable
private fun SettlementsPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // One page shows either the list or a single settlement. openSettlementDetail decides which:
    // null shows the list.
    val strings = rememberSettlementStrings()
    val detail = state.openSettlementDetail
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.automationId("settlementsScreen")) {
        if (detail == null) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val select = SelectSettlementBucketRef(vm)
                    SettlementBucket.entries.forEach { bucket ->
                        FilterChip(selected = state.settlementBucket == bucket, onClick = { select(bucket) }, label = { Text(strings.bucket(bucket)) })
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = RefreshSettlementsRef(vm)) { Text(strings.retry) }
                }
            }
            // While offline, the list gets an error line above it.
            if (state.settlementOffline) item { Text(strings.offlineList, color = MaterialTheme.colorScheme.error) }
            if (state.settlementBusy) item(content = progressItem)
            val list = state.settlements
            // The empty message is held back while busy, so a reload does not show it before
            // results come.
            if (list.isEmpty() && !state.settlementBusy) {
                item { Text(strings.emptyBucket(state.settlementBucket), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Tapping a list row opens that settlement by its consignmentSettlementId.
            val content = SettlementListItemContent(list, strings) { vm.openSettlement(it.consignmentSettlementId) }
            items(
                list.size,
                key = SettlementListKeyIndex({ it.consignmentSettlementId }, list),
                contentType = SettlementListContentTypeIndex(SettlementListDefaultContentType, list),
            ) { index -> content(this, index) }
        } else {
            item {
                Text(detail.supplierName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(detail.no + " · " + strings.status(detail.status), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(strings.payable + ": " + strings.money(detail.totalPayableAmount), fontWeight = FontWeight.Bold, modifier = Modifier.automationId("settlementPayable"))
                detail.approvedBy?.let { Text(strings.approvedBy(it), fontSize = 12.sp) }
                if (detail.isPaymentInFlight) Text(strings.paymentInFlight, color = MaterialTheme.colorScheme.primary)
            }
            val content = SettlementDetailItemContent(detail.lines, strings)
            items(
                detail.lines.size,
                key = SettlementDetailKeyIndex({ it.productId }, detail.lines),
                contentType = SettlementDetailContentTypeIndex(SettlementDetailDefaultContentType, detail.lines),
            ) { index -> content(this, index) }
            item {
                // Recording a payment needs the settlement to allow it, no work in progress, and a
                // connection. Example: canRecordPayment true with settlementOffline true keeps it
                // disabled, and the offline note shows below. Pressing it asks for a PIN with
                // purpose RecordPayment.
                Button(
                    onClick = { vm.askForPin(SettlementPinPurpose.RecordPayment) },
                    enabled = detail.canRecordPayment && !state.settlementBusy && !state.settlementOffline,
                    modifier = Modifier.fillMaxWidth().automationId("recordPayment"),
                ) { Text(strings.recordPayment) }
                if (state.settlementOffline) Text(strings.offlineActions, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

// ── New vendor item ────────────────────────────────────────────────────────────────────────────

@Composable
private fun NewVendorItemPage(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // Without a draft, the page returns and shows nothing.
    val draft = state.newVendorItem ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent gives a null uri when the picker is cancelled. Only a real uri is handed to
    // pickVendorItemPhoto with the draft's product id.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickVendorItemPhoto(context, draft.productId, vm, uri) }
    }
    // rememberSaveable keeps the target file across activity recreation while the camera app is in
    // front, because File is Serializable. Without it the result would arrive with no file to
    // check.
    var pendingPhoto by rememberSaveable { mutableStateOf<java.io.File?>(null) }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingPhoto
        pendingPhoto = null
        // The photo is accepted only if the camera reports it was saved, the file is known, and it
        // is not empty. Any other outcome reports it as abandoned with the camera-failed message.
        if (saved && file != null && file.length() > 0) vm.onNewVendorItemPhotoChosen(file.absolutePath)
        else vm.onNewVendorItemPhotoAbandoned(R.string.new_item_photo_camera_failed)
    }
    // Every field, chip and photo button below is enabled only while the draft's stage is
    // editable.
    val editable = draft.stage.isEditable
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.automationId("newVendorItemScreen")) {
        item {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                IconButton(onClick = CancelNewVendorItemRef(vm), content = newItemBackIcon)
                Text(stringResource(R.string.new_item_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Text(draft.supplierName, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        item {
            OutlinedTextField(
                value = draft.name,
                onValueChange = OnNewVendorItemNameRef(vm),
                enabled = editable,
                isError = draft.errorField == NewVendorItemField.Name,
                modifier = Modifier.fillMaxWidth().automationId("newItemName"),
                label = { Text(stringResource(R.string.new_item_name_hint)) },
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                value = draft.code,
                onValueChange = OnNewVendorItemCodeRef(vm),
                enabled = editable,
                isError = draft.errorField == NewVendorItemField.Code,
                modifier = Modifier.fillMaxWidth().automationId("newItemCode"),
                label = { Text(stringResource(R.string.new_item_code_label)) },
                singleLine = true,
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val setUnit = OnNewVendorItemUnitRef(vm)
                // The stored unit is the fixed string of the chip (each, piece or pack), and the
                // label is only for display.
                listOf("each" to R.string.new_item_unit_each, "piece" to R.string.new_item_unit_piece, "pack" to R.string.new_item_unit_pack)
                    .forEach { (unit, label) ->
                        FilterChip(selected = draft.unit == unit, onClick = { setUnit(unit) }, enabled = editable, label = { Text(stringResource(label)) })
                    }
            }
        }
        item {
            OutlinedButton(onClick = BeginNewVendorItemPriceRef(vm), enabled = editable, modifier = Modifier.fillMaxWidth().automationId("newItemPrice")) {
                // A blank price text shows "-" so the button never ends with an empty value.
                Text(stringResource(R.string.new_item_price_label) + ": " + draft.priceText.ifBlank { "-" })
            }
        }
        draft.pricePad?.let { pad ->
            item { NewItemPricePad(pad, vm) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // The file is created for the draft's product, kept in pendingPhoto, reported to
                // the view model as pending, then given to the camera as a FileProvider uri. The
                // authority is the package name plus ".fileprovider", which must match a provider
                // declared in the manifest.
                OutlinedButton(
                    onClick = {
                        val file = com.garnevel.quickreceive.photo.VendorItemPhotos.newPhotoFile(context, draft.productId)
                        pendingPhoto = file
                        vm.onNewVendorItemPhotoPending(file.absolutePath)
                        takePhoto.launch(androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                    },
                    enabled = editable,
                    modifier = Modifier.automationId("newItemTakePhoto"),
                ) { Text(stringResource(R.string.new_item_photo_label)) }
                OutlinedButton(onClick = { pickPhoto.launch("image/*") }, enabled = editable, modifier = Modifier.automationId("newItemPickPhoto")) {
                    Text(stringResource(R.string.new_item_photo_gallery))
                }
                // A thumbnail shows only if loadPhotoThumbnail returns one; the remove button
                // shows whenever a photo path is set.
                draft.photoPath?.let { path ->
                    loadPhotoThumbnail(path)?.let { androidx.compose.foundation.Image(it, null, Modifier.height(48.dp)) }
                    IconButton(onClick = RemoveNewVendorItemPhotoRef(vm), content = newItemRemovePhotoIcon)
                }
            }
        }
        // Draft errors use the same status line as the screen, and only when the error is not
        // blank.
        if (!draft.error.isBlank) {
            item { StatusLine(draft.error) }
        }
        item {
            // While the stage is Sending, the save button is disabled and its label changes, so
            // the same draft is not sent twice.
            Button(
                onClick = SaveNewVendorItemRef(vm),
                enabled = draft.stage != NewVendorItemStage.Sending,
                modifier = Modifier.fillMaxWidth().automationId("newItemSave"),
            ) { Text(stringResource(if (draft.stage == NewVendorItemStage.Sending) R.string.new_item_sending else R.string.new_item_save)) }
        }
    }
}

@Composable
private fun NewItemPricePad(pad: CountKeypadBuffer, vm: QuickReceiveViewModel) {
    Card(modifier = Modifier.fillMaxWidth().automationId("newItemPricePad")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The pad shows its current value formatted as money, and it updates as keys go to the
            // view model.
            Text(money(pad.value), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Keypad(onKey = NewVendorItemPriceKeyRef(vm), onBackspace = NewVendorItemPriceBackspaceRef(vm), backspace = newItemBackspaceIcon)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clear and cancel are separate: clear goes to the price-clear handler, cancel to
                // the cancel-price handler, and only the set button applies the price.
                TextButton(onClick = NewVendorItemPriceClearRef(vm)) { Text(stringResource(R.string.receive_cancel)) }
                TextButton(onClick = CancelNewVendorItemPriceRef(vm)) { Text(stringResource(R.string.consignment_received_at_cancel)) }
                Button(onClick = ApplyNewVendorItemPriceRef(vm), modifier = Modifier.automationId("newItemPriceSet")) {
                    Text(stringResource(R.string.new_item_price_set))
                }
            }
        }
    }
}

/** A 3×4 number pad: digits, a point and backspace. */
@Composable
private fun Keypad(onKey: (String) -> Unit, onBackspace: () -> Unit, backspace: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // There are four rows of three keys. The "<" key is drawn with the backspace content and
        // calls onBackspace; every other key passes its text, digit or point, to onKey.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(".", "0", "<")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { key ->
                    OutlinedButton(
                        onClick = { if (key == "<") onBackspace() else onKey(key) },
                        modifier = Modifier.weight(1f).automationId("key_$key"),
                        shape = RoundedCornerShape(10.dp),
                    ) { if (key == "<") backspace() else Text(key, fontSize = 18.sp) }
                }
            }
        }
    }
}

// ── Sheets ─────────────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuantitySheet(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // With no pending product, the sheet composes nothing even though state.sheet is Quantity.
    val product = state.pendingProduct ?: return
    ModalBottomSheet(onDismissRequest = CloseSheetAction(vm)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(product.productName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The quantity text is parsed for the description. Empty or non-numeric text counts as
            // 0, for example "" gives describe(0).
            Text(product.productCode + " · " + product.describe(state.quantityText.toIntOrNull() ?: 0), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (product.isNew) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    content = { `ComposableSingletons$QuickReceiveScreenKt`.newProductNoteRow() })
            }
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // The minus and plus buttons step the quantity by 1 through the view model, which
                // decides any lower bound.
                val increment = IncrementQuantityAction(vm)
                OutlinedButton(onClick = { increment(-1) }) { Text("-") }
                Text(
                    state.quantityText,
                    modifier = Modifier.weight(1f).automationId("quantityValue"),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                OutlinedButton(onClick = { increment(1) }) { Text("+") }
            }
            Keypad(onKey = QuantityDigitAction(vm), onBackspace = QuantityBackspaceAction(vm), backspace = `ComposableSingletons$QuickReceiveScreenKt`.backspaceIcon)
            // Price editing appears only when canEditVendorPrice is set. With no buffer, it shows
            // the effective price or "-". With a buffer, it shows the keypad and the apply
            // controls.
            if (state.canEditVendorPrice) {
                val buffer = state.priceBuffer
                if (buffer == null) {
                    OutlinedButton(onClick = BeginPriceEditAction(vm), modifier = Modifier.fillMaxWidth().automationId("editVendorPrice")) {
                        Text(stringResource(R.string.receive_price_title) + ": " + (product.effectivePrice?.let { money(it) } ?: "-"))
                    }
                } else {
                    Text(stringResource(R.string.receive_price_title) + ": " + buffer.shown, fontWeight = FontWeight.Bold)
                    Keypad(onKey = PriceKeyAction(vm), onBackspace = PriceBackspaceRef(vm), backspace = `ComposableSingletons$QuickReceiveScreenKt`.backspaceIcon)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = PriceClearAction(vm)) { Text(stringResource(R.string.receive_cancel)) }
                        TextButton(onClick = CancelPriceEditRef(vm), content = `ComposableSingletons$QuickReceiveScreenKt`.cancelPriceEditText)
                        Button(onClick = ApplyPriceEditRef(vm)) { Text(stringResource(R.string.receive_price_apply)) }
                    }
                }
            }
            // Cancel here goes to the quantity-clear handler. Only the add button puts the pending
            // quantity on the receipt.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = ClearQuantityAction(vm)) { Text(stringResource(R.string.receive_cancel)) }
                Button(onClick = AddPendingQuantityAction(vm), modifier = Modifier.weight(1f).automationId("addQuantity")) {
                    Text(stringResource(R.string.receive_add_to_receipt))
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewProductSheet(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    ModalBottomSheet(onDismissRequest = CloseNewProductSheetAction(vm)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.receive_new_product_title), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(state.newProductBarcode, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Name, unit and pack quantity are plain text fields backed by state. Creating the
            // product also moves on to setting its quantity, as the button's label says.
            OutlinedTextField(state.newProductName, NewProductNameChangeRef(vm), Modifier.fillMaxWidth().automationId("newProductName"),
                label = { Text(stringResource(R.string.receive_field_product_name)) }, singleLine = true)
            OutlinedTextField(state.newProductUnit, NewProductUnitChangeRef(vm), Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.receive_field_unit)) }, singleLine = true)
            OutlinedTextField(state.newProductPackQty, NewProductPackQtyChangeRef(vm), Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.receive_field_pack_qty)) }, singleLine = true)
            Button(onClick = CreateNewProductAndSetQuantityRef(vm), modifier = Modifier.fillMaxWidth().automationId("createNewProduct")) {
                Text(stringResource(R.string.receive_create_and_set_qty))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProductSearchSheet(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    ModalBottomSheet(onDismissRequest = CloseProductSearchSheetAction(vm)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(stringResource(R.string.match_search_all), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = CloseProductSearchSheetAction(vm), content = `ComposableSingletons$QuickReceiveScreenKt`.closeIconOnProductSearchSheet)
            }
            OutlinedTextField(
                value = state.productSearchQuery,
                onValueChange = ProductSearchQueryChangeRef(vm),
                modifier = Modifier.fillMaxWidth().automationId("productSearchQuery"),
                leadingIcon = `ComposableSingletons$QuickReceiveScreenKt`.productSearchIcon,
                label = { Text(stringResource(R.string.match_search_all)) },
                singleLine = true,
            )
            // The spinner shows above the current results while a search runs, so earlier results
            // stay visible.
            if (state.searchingProducts) CircularProgressIndicator()
            val pick = SelectSearchedProductRef(vm)
            state.productSearchResults.forEach { product ->
                OutlinedButton(onClick = { pick(product) }, modifier = Modifier.fillMaxWidth().automationId("searchResult_" + product.code)) {
                    Text(product.name + " · " + product.code)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeliveryDetailSheet(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // Without a selected delivery, the sheet composes nothing.
    val delivery = state.selectedDelivery ?: return
    ModalBottomSheet(onDismissRequest = CloseDeliveryDetailSheetAction(vm)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(delivery.supplierName + " · " + delivery.no, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = CloseSheetRef(vm), content = deliveriesCloseIcon)
            }
            Text(stringResource(R.string.deliveries_detail_lines), fontWeight = FontWeight.Bold)
            // Each delivery line shows the product, the received quantity as a plain number and
            // the unit price as money, with the total below.
            delivery.lines.forEach { line ->
                Text(line.productName + " × " + line.quantityReceived.plain() + " · " + money(line.unitPrice), fontSize = 13.sp)
            }
            Text(stringResource(R.string.deliveries_detail_total) + ": " + money(delivery.totalValue), fontWeight = FontWeight.Bold)
            delivery.receivedBy?.let { Text(stringResource(R.string.deliveries_received_by) + ": " + it, fontSize = 12.sp) }
            OutlinedButton(onClick = { vm.printDocketFor(delivery) }, enabled = !state.printReady, modifier = Modifier.fillMaxWidth().automationId("printDeliveryFromList")) {
                Text(stringResource(R.string.deliveries_print_docket))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MatchSheet(state: QuickReceiveUiState, vm: QuickReceiveViewModel) {
    // The matched line is looked up by matchLineId in all lines. If none matches, for example
    // after the line was removed, the sheet returns and shows nothing.
    val line = state.lines.firstOrNull { it.lineId == state.matchLineId } ?: return
    ModalBottomSheet(onDismissRequest = CloseMatchSheetRef(vm)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(stringResource(R.string.match_sheet_title), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = CloseMatchSheetRef(vm), content = `ComposableSingletons$QuickReceiveScreenKt`.closeIconOnMatchSheet)
            }
            // The raw product text is preferred, and the product name is used when it is null.
            Text(line.rawProductText ?: line.productName, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(stringResource(R.string.match_best_guesses), fontWeight = FontWeight.Bold)
            if (line.suggestions.isEmpty()) Text(stringResource(R.string.match_no_guesses), fontSize = 13.sp)
            val pick = PickSuggestionAction(vm)
            line.suggestions.forEach { suggestion ->
                OutlinedButton(onClick = { pick(line.lineId, suggestion) }, modifier = Modifier.fillMaxWidth().automationId("suggestion_" + suggestion.code)) {
                    // Each guess shows its name, code and score with a percent sign. Tapping one
                    // sends the line id and that suggestion.
                    Text(suggestion.name + " · " + suggestion.code + " · " + suggestion.score + "%")
                }
            }
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.matchBarcode,
                    onValueChange = MatchBarcodeChangeAction(vm),
                    modifier = Modifier.weight(1f).automationId("matchBarcode"),
                    label = { Text(stringResource(R.string.match_scan_barcode)) },
                    singleLine = true,
                )
                // The button is disabled while a barcode match is running.
                TextButton(onClick = { vm.matchByBarcode() }, enabled = !state.matchingBarcode) { Text(stringResource(R.string.match_use_this)) }
            }
            OutlinedButton(onClick = OpenMatchSearchAction(vm), modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.match_search_all)) }
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(stringResource(R.string.match_remember_title), modifier = Modifier.weight(1f))
                // The remember switch mirrors state.rememberMatch, and each change goes to the
                // view model.
                Switch(checked = state.rememberMatch, onCheckedChange = SetRememberMatchAction(vm))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PayChoiceSheet(vm: QuickReceiveViewModel) {
    ModalBottomSheet(onDismissRequest = CloseSheetAction(vm)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.pay_choice_title), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            val choose = ChoosePaidAtDeliveryAction(vm)
            // There is one button per PaidAtDelivery entry. Each button's testTag uses the
            // option's wire value.
            PaidAtDelivery.entries.forEach { option ->
                OutlinedButton(onClick = { choose(option) }, modifier = Modifier.fillMaxWidth().automationId("pay_" + option.wire)) {
                    Text(stringResource(option.labelRes()))
                }
            }
        }
    }
}

/** A line scanned in with no slip text, no order quantity and nothing going back. */
private val QuickReceiveLineUi.isPlainCartLine: Boolean
    get() = rawProductText == null && expectedQuantity.signum() == 0 && expectedReturnQuantity.signum() == 0 &&
        returnQuantity == 0 && !needsMatch
