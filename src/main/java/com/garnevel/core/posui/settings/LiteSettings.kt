/*
 * Draws the counter app's lite settings as one Compose screen that shows either a home list or a
 * single sub-page, chosen by a saveable page value. The host passes in a LiteSettingsState
 * snapshot and a LiteSettingsActions object. Most controls only call an action and show whatever
 * the next state reports; language and zoom go through languageController and onZoomChange
 * instead. Only short-lived UI flags are kept locally: the copied note, the sync progress and
 * message, the code-page text and the reset blockers. Back goes from a sub-page to home, and from
 * home to the host's onBack.
 */
package com.garnevel.core.posui.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.ui.UpdateSettingsSection
import com.garnevel.core.i18n.AppLanguage
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.printing.STANDARD_RECEIPT_DESIGN_ID
import com.garnevel.core.posui.printing.supportedReceiptPaperSizes
import com.garnevel.core.posui.shareshop.ShareShopScreen
import com.garnevel.core.posui.zoom.CounterZoom
import kotlinx.coroutines.launch

/** The singletons of this screen, under a shorter name. */
private val S = `ComposableSingletons$LiteSettingsScreenKt`

/**
 * The lite settings screen every counter app shows: a home list (device, sync, printer,
 * language, display, items, the host's [extraRows], back office, share shop, update, technician,
 * shop country, reset) and one page for each. Everything it changes goes through [actions];
 * [state] is what the host reports back.
 *
 * @param onOpenSettings opens the host's online-orders settings, from the share-shop page.
 * @param showAppOrders whether this app takes app orders, which the share-shop page needs.
 */
@Composable
fun LiteSettingsScreen(
    state: LiteSettingsState,
    online: Boolean,
    languageController: LanguageController,
    updateController: UpdateController,
    actions: LiteSettingsActions,
    onBack: () -> Unit,
    onManageItems: () -> Unit,
    extraRows: List<LiteSettingsExtraRow> = emptyList(),
    zoomScale: Float = CounterZoom.DEFAULT,
    onZoomChange: (Float) -> Unit = {},
    onOpenSettings: () -> Unit = {},
    itemsTitle: String = "",
    showManageItems: Boolean = true,
    showAppOrders: Boolean = false,
) {
    // rememberSaveable keeps the open page across configuration changes. It starts at Home, and
    // every page change below goes through this one value.
    var page by rememberSaveable { mutableStateOf(LitePage.Home) }
    // Back from a page returns home; back from home leaves settings.
    val back: () -> Unit = { if (page == LitePage.Home) onBack() else page = LitePage.Home }
    // Enabled only away from home, so on the home page system back is left to the host's own
    // handlers. On any other page it returns home, just as the header button does.
    BackHandler(enabled = page != LitePage.Home) { page = LitePage.Home }

    // The share-shop page replaces the whole screen, header included, and returns early. The
    // BackHandler above still applies, and its onDone brings the user back to the home list.
    if (page == LitePage.ShareShop) {
        ShareShopScreen(
            source = actions.shareShopSource(),
            onDone = { page = LitePage.Home },
            onTurnOnAppOrders = onOpenSettings,
        )
        return
    }

    // The automationId tags here and below give tests fixed handles; keep them when reworking the
    // layout.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).automationId("liteSettings")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This uses the back lambda, not the BackHandler, so on the home page the header
            // button leaves settings.
            IconButton(onClick = back, modifier = Modifier.automationId("btnSettingsBack"), content = S.backIcon)
            Text(
                text = stringResource(pageTitle(page)),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // weight(1f) gives the scrolling column the height left under the header. verticalScroll
        // needs that bounded height to scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (page) {
                LitePage.Home -> HomePage(
                    state, online, actions, onManageItems, extraRows, itemsTitle, showManageItems,
                    showAppOrders, zoomScale, onOpen = { page = it },
                )
                LitePage.Printer -> PrinterPage(state, actions)
                LitePage.Language -> LanguagePage(languageController)
                LitePage.Display -> DisplayPage(zoomScale, onZoomChange)
                LitePage.Update -> UpdateSettingsSection(updateController, state.versionName, online)
                LitePage.Technician -> TechnicianPage(state, actions)
                LitePage.Country -> LiteShopCountrySection(actions)
                // The share-shop page never reaches here, because of the early return above. This
                // branch only keeps the when exhaustive.
                LitePage.ShareShop -> Unit
            }
        }
    }
}

/**
 * Maps each page to its header title. The when is exhaustive, so adding a LitePage value will not
 * compile until it gets a title here and a branch in the screen's when.
 */
private fun pageTitle(page: LitePage): Int = when (page) {
    LitePage.Home -> R.string.lite_settings_title
    LitePage.Printer -> R.string.lite_settings_printer
    LitePage.Language -> R.string.lite_settings_language
    LitePage.Display -> R.string.lite_settings_display
    LitePage.Update -> R.string.lite_settings_update
    LitePage.Technician -> R.string.lite_settings_technician
    LitePage.Country -> R.string.lite_country_title
    LitePage.ShareShop -> R.string.share_shop_title
}

/**
 * Lays out the home list in a fixed order: device card, sync card, then the main menu card. After
 * that come the update, country and technician card, and last the account-deletion card. Rows that
 * open sub-pages only call onOpen; the parent switches the page.
 */
@Composable
private fun HomePage(
    state: LiteSettingsState,
    online: Boolean,
    actions: LiteSettingsActions,
    onManageItems: () -> Unit,
    extraRows: List<LiteSettingsExtraRow>,
    itemsTitle: String,
    showManageItems: Boolean,
    showAppOrders: Boolean,
    zoomScale: Float,
    onOpen: (LitePage) -> Unit,
) {
    val context = LocalContext.current
    DeviceCard(state, online)
    SyncCard(state, online, actions)
    SettingsCard(padding = 0.dp) {
        if (showManageItems) {
            // A blank itemsTitle falls back to the built-in items title. When showManageItems is
            // false, both the row and its divider are left out, so the printer row comes first.
            MenuRow(Icons.Filled.Inventory2, ItemsTone, itemsTitle.ifBlank { stringResource(R.string.lite_settings_items) },
                stringResource(R.string.lite_settings_items_sub), "settingsItems", onManageItems)
            MenuDivider()
        }
        MenuRow(Icons.Filled.Print, primaryTone(), stringResource(R.string.lite_settings_printer),
            printerModeTitle(state.printerMode), "settingsPrinter", { onOpen(LitePage.Printer) })
        MenuDivider()
        MenuRow(Icons.Filled.Language, LanguageTone, stringResource(R.string.lite_settings_language),
            stringResource(R.string.lite_settings_language_help), "settingsLanguage", { onOpen(LitePage.Language) })
        MenuDivider()
        MenuRow(Icons.Filled.TextFields, DisplayTone, stringResource(R.string.lite_settings_display),
            CounterZoom.percentLabel(zoomScale), "settingsDisplay", { onOpen(LitePage.Display) })
        // Each host row gets a divider before it and uses the same icon and tone. Its title,
        // subtitle, test tag and click handler are used exactly as given.
        extraRows.forEach { row ->
            MenuDivider()
            MenuRow(Icons.Filled.Public, KitchenTone, row.title, row.subtitle, row.testTag, row.onClick)
        }
        MenuDivider()
        MenuRow(Icons.AutoMirrored.Filled.OpenInNew, BackOfficeTone, stringResource(R.string.lite_settings_backoffice),
            stringResource(R.string.lite_settings_backoffice_sub), "settingsBackOffice", {
                // The back-office URL is read at click time. runCatching swallows a failed start,
                // such as no app to open the URL, so nothing is shown in that case. NEW_TASK lets
                // the view intent start from this context.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(actions.backOfficeUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            })
        // The share-shop row needs both flags: app orders on, and a non-null source from
        // shareShopSource(). The share-shop page is handed that same call's result when it opens.
        if (showAppOrders && actions.shareShopSource() != null) {
            MenuDivider()
            MenuRow(Icons.Filled.QrCode2, primaryTone(), stringResource(R.string.share_shop_title),
                stringResource(R.string.share_shop_row_sub), "settingsShareShop", { onOpen(LitePage.ShareShop) })
        }
    }
    SettingsCard(padding = 0.dp) {
        MenuRow(Icons.Filled.SystemUpdate, NeutralTone, stringResource(R.string.lite_settings_update),
            state.versionName, "settingsUpdate", { onOpen(LitePage.Update) })
        MenuDivider()
        MenuRow(Icons.Filled.Public, NeutralTone, stringResource(R.string.lite_country_title),
            stringResource(R.string.lite_country_hint), "settingsCountryRow", { onOpen(LitePage.Country) })
        MenuDivider()
        MenuRow(Icons.Filled.Build, NeutralTone, stringResource(R.string.lite_settings_technician),
            stringResource(R.string.lite_settings_technician_sub), "settingsTechnician", { onOpen(LitePage.Technician) })
    }
    // Always shown last, below both menu cards, whatever the flags.
    AccountDeletionRequestCard()
}

/**
 * Subtitle for the printer row on the home list. The when covers every PrinterMode, so a new mode
 * needs a title here.
 */
@Composable
private fun printerModeTitle(mode: PrinterMode): String = stringResource(
    when (mode) {
        PrinterMode.Automatic -> R.string.lite_settings_printer_auto
        PrinterMode.BuiltIn -> R.string.lite_settings_printer_builtin
        PrinterMode.Bluetooth -> R.string.lite_settings_printer_bluetooth
        PrinterMode.Network -> R.string.lite_settings_printer_network
        PrinterMode.SystemPrint -> R.string.lite_settings_printer_system
    },
)

/** Store, counter and device id (with a copy button), registration and connection, app version. */
@Composable
private fun DeviceCard(state: LiteSettingsState, online: Boolean) {
    // The clipboard gets the raw device id as plain AnnotatedString text.
    val clipboard = LocalClipboardManager.current
    val copied = remember { mutableStateOf(false) }
    // Keyed on the flag's value, so the effect restarts each time copied flips, including on first
    // composition while it is false.
    LaunchedEffect(copied.value) { resetCopiedAfterDelay(copied) }
    SettingsCard {
        Text(stringResource(R.string.lite_settings_device_info), fontWeight = FontWeight.Bold)
        val device = state.device
        // A null device means the counter is not provisioned. Then store, counter and id lines are
        // skipped, and only a not-provisioned status is shown before the connection and version
        // lines.
        if (device == null) {
            InfoLine(stringResource(R.string.lite_settings_status), stringResource(R.string.lite_settings_not_provisioned))
        } else {
            InfoLine(stringResource(R.string.lite_settings_store), device.storeName)
            InfoLine(stringResource(R.string.lite_settings_counter), stringResource(R.string.lite_settings_counter_line, device.deviceName, device.deviceNo))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the id take the free width and keeps the copy button at the
                // row's end, however long the id is.
                InfoLine(stringResource(R.string.lite_settings_device_id), device.deviceId, Modifier.weight(1f), monospace = true)
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(device.deviceId))
                        copied.value = true
                    },
                    modifier = Modifier.automationId("btnCopyDeviceId"),
                    content = S.copyIdIcon,
                )
            }
            // The copied note stays visible only while the flag is true.
            if (copied.value) Text(stringResource(R.string.lite_settings_copied), color = MaterialTheme.colorScheme.primary)
            InfoLine(stringResource(R.string.lite_settings_status), stringResource(R.string.lite_settings_status_registered))
        }
        InfoLine(
            stringResource(R.string.lite_settings_status),
            stringResource(if (online) R.string.lite_settings_online else R.string.lite_settings_offline),
            Modifier.automationId("settingsOnline"),
        )
        // version wins when it has non-blank text; otherwise versionName is shown. For example, a
        // blank version shows versionName.
        InfoLine(stringResource(R.string.lite_settings_app_version), state.version.ifBlank { state.versionName }, Modifier.automationId("settingsVersion"))
    }
}

/** The unsent-record count and "Sync now", with what the last sync did. */
@Composable
private fun SyncCard(state: LiteSettingsState, online: Boolean, actions: LiteSettingsActions) {
    // The scope is tied to this card's composition. Leaving the home page cancels any sync
    // coroutine launched from it, and syncing and message start fresh on return, because plain
    // remember is used.
    val scope = rememberCoroutineScope()
    val syncing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<SyncMessage?>(null) }
    SettingsCard {
        val pending = state.pendingRecords
        // Null pending means the count is unknown, which is different from 0. pluralStringResource
        // takes an Int quantity, so large counts are clamped only when picking the plural form,
        // while the full Long is what gets formatted. For example, 5,000,000,000 picks the form
        // for 2147483647 but still prints 5000000000.
        Text(
            text = when {
                pending == null -> stringResource(R.string.lite_settings_pending_unknown)
                pending == 0L -> stringResource(R.string.lite_settings_all_sent)
                else -> pluralStringResource(R.plurals.lite_settings_pending_records, pending.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), pending)
            },
            modifier = Modifier.automationId("settingsPending"),
        )
        Text(
            stringResource(if (online) R.string.lite_settings_sync_help else R.string.lite_settings_sync_offline_help),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each click launches runSync with the syncing flag and message holders. The button is
        // disabled and its label changes while syncing is true, which stops a second sync from
        // overlapping the first.
        Button(
            onClick = { scope.launch { runSync(actions, syncing, message) } },
            enabled = !syncing.value,
            modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnSyncNow"),
        ) {
            Text(stringResource(if (syncing.value) R.string.lite_settings_syncing else R.string.lite_settings_sync_now))
        }
        // Only the last result is shown. Done uses the imported count as both the plural quantity
        // and the number printed; a null message shows nothing.
        when (val m = message.value) {
            is SyncMessage.Done -> Text(pluralStringResource(R.plurals.lite_settings_sync_done, m.imported, m.imported), modifier = Modifier.automationId("settingsSyncMessage"))
            SyncMessage.NotAllSent -> Text(stringResource(R.string.lite_settings_sync_not_all_sent), color = WarnIcon, modifier = Modifier.automationId("settingsSyncMessage"))
            SyncMessage.Failed -> Text(stringResource(R.string.lite_settings_sync_failed), color = ErrorInk, modifier = Modifier.automationId("settingsSyncMessage"))
            null -> Unit
        }
    }
}

/** Which printer, which paper, which receipt look, Thai text, and the test prints. */
@Composable
private fun PrinterPage(state: LiteSettingsState, actions: LiteSettingsActions) {
    // Shows the printer setup as three numbered steps: printer, paper and receipt look. Thai text
    // settings and the test print follow. Every choice calls an action, and the highlighted card
    // follows the state that comes back.
    val context = LocalContext.current
    // The result callback ignores whether permission was granted and always refreshes printers.
    // The next state then decides whether the allow button or the printer list is shown.
    val askBluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { actions.refreshPrinters() }
    // Keyed on Unit, so printers refresh once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { actions.refreshPrinters() }

    StepHeader(1, stringResource(R.string.lite_settings_step_printer))
    ModeCard(PrinterMode.Automatic, R.string.lite_settings_printer_auto, stringResource(R.string.lite_settings_printer_auto_sub), state, actions)
    // The built-in card is disabled when no built-in printer is available, and its subtitle
    // switches to the unavailable text.
    ModeCard(
        PrinterMode.BuiltIn, R.string.lite_settings_printer_builtin,
        stringResource(if (state.builtInPrinterAvailable) R.string.lite_settings_printer_builtin_sub else R.string.lite_settings_printer_builtin_unavailable),
        state, actions, enabled = state.builtInPrinterAvailable,
    )
    ModeCard(PrinterMode.Bluetooth, R.string.lite_settings_printer_bluetooth, stringResource(R.string.lite_settings_printer_bluetooth_sub), state, actions)
    // Network and system print cards have no subtitle.
    ModeCard(PrinterMode.Network, R.string.lite_settings_printer_network, "", state, actions)
    ModeCard(PrinterMode.SystemPrint, R.string.lite_settings_printer_system, "", state, actions)

    // The Bluetooth block appears only in Bluetooth mode. It checks three cases in order:
    // permission missing shows the allow button, an empty list shows a note, otherwise the
    // pairable printers are listed. The system-settings button is shown in all three cases.
    if (state.printerMode == PrinterMode.Bluetooth) {
        if (state.bluetoothPermissionRequired) {
            Button(
                onClick = { askBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT) },
                modifier = Modifier.fillMaxWidth().automationId("btnBluetoothAllow"),
                content = S.bluetoothAllowText,
            )
        } else if (state.bluetoothPrinters.isEmpty()) {
            Text(stringResource(R.string.lite_settings_bt_none), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(stringResource(R.string.lite_settings_bt_pick), style = MaterialTheme.typography.labelLarge)
            // A printer is marked selected by comparing its address with the saved one. Two
            // entries with the same address would both show as selected.
            state.bluetoothPrinters.forEach { printer ->
                ChoiceCard(
                    Icons.Filled.Print, NeutralTone, printer.name, printer.address,
                    selected = printer.address == state.bluetoothPrinterAddress,
                    testTag = "btPrinter-${printer.address}",
                    onClick = { actions.selectBluetoothPrinter(printer.address) },
                )
            }
        }
        // Opens the system Bluetooth settings. runCatching drops the error when no activity can
        // handle that intent.
        OutlinedButton(
            onClick = { runCatching { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
            modifier = Modifier.fillMaxWidth().automationId("btnBluetoothSettings"),
            content = S.bluetoothOpenText,
        )
    }

    StepHeader(2, stringResource(R.string.lite_settings_step_paper))
    Text(stringResource(R.string.lite_settings_paper_help), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Lays paper sizes out two to a row, in the order supportedReceiptPaperSizes gives. Five
    // sizes, for example, give rows of 2, 2 and 1.
    supportedReceiptPaperSizes.chunked(2).forEach { pair ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            pair.forEach { size ->
                PaperCard(
                    size = size,
                    caption = stringResource(
                        when (size) {
                            // Only the 57 and 80 mm rolls get their own captions; every other size
                            // shares the other caption.
                            PaperSize.Thermal57 -> R.string.lite_settings_paper_small
                            PaperSize.Thermal80 -> R.string.lite_settings_paper_large
                            else -> R.string.lite_settings_paper_other
                        },
                    ),
                    rollFraction = rollFraction(size),
                    selected = size == state.paperSize,
                    onClick = { actions.selectPaperSize(size) },
                    modifier = Modifier.weight(1f).automationId("paper-${size.name}"),
                )
            }
            // A lone last card is paired with an empty weighted Box, so it keeps half the row's
            // width instead of stretching across.
            if (pair.size == 1) Box(Modifier.weight(1f))
        }
    }

    StepHeader(3, stringResource(R.string.lite_settings_step_look))
    Text(stringResource(R.string.lite_settings_look_help), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The standard look counts as selected both when no design id is stored and when the stored id
    // is the standard one. Choosing it always stores the standard id.
    ChoiceCard(
        Icons.Filled.Print, NeutralTone, stringResource(R.string.lite_settings_look_standard), "",
        selected = state.receiptDesignId == null || state.receiptDesignId == STANDARD_RECEIPT_DESIGN_ID,
        testTag = "receiptDesign-standard",
        onClick = { actions.selectReceiptDesign(STANDARD_RECEIPT_DESIGN_ID) },
    )
    // Host-supplied designs follow the standard card, each captioned with its paper size label.
    // Selection is an exact id match.
    state.receiptDesigns.forEach { design ->
        ChoiceCard(
            Icons.Filled.Print, NeutralTone, design.name, paperSizeLabelOf(design.size),
            selected = design.receiptDesignId == state.receiptDesignId,
            testTag = "receiptDesign-${design.receiptDesignId}",
            onClick = { actions.selectReceiptDesign(design.receiptDesignId) },
        )
    }

    Text(stringResource(R.string.printer_thai_text_mode), fontWeight = FontWeight.Bold)
    // One card per ThaiTextMode entry. Picture gets its own label, and every other mode uses the
    // code-page label.
    ThaiTextMode.entries.forEach { mode ->
        ChoiceCard(
            Icons.Filled.TextFields, NeutralTone,
            stringResource(if (mode == ThaiTextMode.Picture) R.string.printer_thai_text_mode_picture else R.string.printer_thai_text_mode_code_page),
            "", selected = mode == state.thaiTextMode, testTag = "thaiTextMode-${mode.name}",
            onClick = { actions.selectThaiTextMode(mode) },
        )
    }
    // The code-page field and its test print appear only in CodePage mode.
    if (state.thaiTextMode == ThaiTextMode.CodePage) {
        // Keyed on the stored code page, so the text resets whenever the host reports a new value.
        // Between such changes it holds what the user typed.
        var page by remember(state.thaiCodePage) { mutableStateOf(state.thaiCodePage.toString()) }
        // Input keeps digits only and at most three of them. For example, typing 8a74 leaves 874
        // and selects 874. Clearing the field selects nothing, because toIntOrNull returns null
        // for empty text.
        OutlinedTextField(
            value = page,
            onValueChange = { text ->
                page = text.filter(Char::isDigit).take(3)
                page.toIntOrNull()?.let(actions::selectThaiCodePage)
            },
            label = { Text(stringResource(R.string.printer_thai_code_page)) },
            supportingText = { Text(stringResource(R.string.printer_thai_code_page_hint)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth().automationId("thaiCodePage"),
        )
        // Disabled while any test print is running, the same as the main test button below.
        OutlinedButton(
            onClick = actions::printThaiCodePageTest,
            enabled = state.printerTestStatus != PrinterTestStatus.Testing,
            modifier = Modifier.fillMaxWidth().automationId("btnThaiCodePageTest"),
            content = S.thaiCodePageTestText,
        )
    }

    // Remembered per actions object, so the button keeps the same click handler across
    // recompositions.
    val test = remember(actions) { TestPrinterCallback(actions) }
    Button(
        onClick = test,
        enabled = state.printerTestStatus != PrinterTestStatus.Testing,
        modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnTestPrint"),
    ) {
        Text(stringResource(if (state.printerTestStatus == PrinterTestStatus.Testing) R.string.lite_settings_test_printing else R.string.lite_settings_test_print))
    }
    // Only finished tests show a line. Success adds a help line; None and Testing show nothing
    // below the button.
    when (state.printerTestStatus) {
        PrinterTestStatus.Success -> StatusText(R.string.lite_settings_test_sent, R.string.lite_settings_test_sent_help)
        PrinterTestStatus.Unavailable -> StatusText(R.string.lite_settings_test_unavailable, null)
        PrinterTestStatus.Failed -> StatusText(R.string.lite_settings_test_failed, null)
        PrinterTestStatus.None, PrinterTestStatus.Testing -> Unit
    }
}

/**
 * One printer-mode card. It is selected when its mode equals the state's, and clicking calls
 * selectPrinterMode even if the mode is already chosen.
 */
@Composable
private fun ModeCard(
    mode: PrinterMode,
    title: Int,
    subtitle: String,
    state: LiteSettingsState,
    actions: LiteSettingsActions,
    enabled: Boolean = true,
) {
    ChoiceCard(
        Icons.Filled.Print, primaryTone(), stringResource(title), subtitle,
        selected = mode == state.printerMode,
        testTag = "printerMode-${mode.name}",
        onClick = { actions.selectPrinterMode(mode) },
        enabled = enabled,
    )
}

@Composable
private fun StatusText(title: Int, help: Int?) {
    Column(Modifier.automationId("printerTestStatus")) {
        Text(stringResource(title), fontWeight = FontWeight.Bold)
        if (help != null) Text(stringResource(help), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** How wide the roll glyph of a paper card is drawn, by the roll's width. */
private fun rollFraction(size: PaperSize): Float = when (size) {
    // Wider rolls draw a wider glyph: 80 and 76 mm use 0.85, 57 mm 0.6, 40 mm 0.45, 30 mm 0.35.
    // Any other size falls to 0.9.
    PaperSize.Thermal80, PaperSize.Thermal76 -> 0.85f
    PaperSize.Thermal57 -> 0.6f
    PaperSize.Thermal40 -> 0.45f
    PaperSize.Thermal30 -> 0.35f
    else -> 0.9f
}

/**
 * Uses the printing package's paper label so design captions match the rest of the app.
 */
private fun paperSizeLabelOf(size: PaperSize): String = com.garnevel.core.posui.printing.paperSizeLabel(size)

@Composable
private fun LanguagePage(languageController: LanguageController) {
    // collectAsState recomposes the page whenever the controller emits. The current-language line
    // and the selected card follow the controller, not the settings state.
    val current by languageController.language.collectAsState()
    Text(stringResource(R.string.lite_settings_language_current, current.nativeName), modifier = Modifier.automationId("settingsLanguageCurrent"))
    // One card per AppLanguage entry. The when covers all three, so a new language needs a label
    // here before it compiles.
    AppLanguage.entries.forEach { language ->
        ChoiceCard(
            Icons.Filled.Language, LanguageTone,
            stringResource(
                when (language) {
                    AppLanguage.English -> R.string.lite_settings_lang_en
                    AppLanguage.Thai -> R.string.lite_settings_lang_th
                    AppLanguage.Malay -> R.string.lite_settings_lang_ms
                },
            ),
            language.nativeName,
            selected = language == current,
            testTag = "lang-${language.tag}",
            onClick = { languageController.set(language) },
        )
    }
}

@Composable
private fun DisplayPage(zoomScale: Float, onZoomChange: (Float) -> Unit) {
    Text(stringResource(R.string.lite_settings_display_help), color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Enabled per CounterZoom's limits, so each button greys out at its end of the range.
        OutlinedButton(
            onClick = { onZoomChange(CounterZoom.zoomOut(zoomScale)) },
            enabled = CounterZoom.canZoomOut(zoomScale),
            modifier = Modifier.automationId("btnZoomOut"),
            content = S.zoomOutText,
        )
        Text(CounterZoom.percentLabel(zoomScale), style = MaterialTheme.typography.titleLarge, modifier = Modifier.automationId("zoomLabel"))
        OutlinedButton(
            onClick = { onZoomChange(CounterZoom.zoomIn(zoomScale)) },
            enabled = CounterZoom.canZoomIn(zoomScale),
            modifier = Modifier.automationId("btnZoomIn"),
            content = S.zoomInText,
        )
    }
}

/** The server address (with its warning), and resetting the device. */
@Composable
private fun TechnicianPage(state: LiteSettingsState, actions: LiteSettingsActions) {
    // Groups server address editing and device reset behind a warning banner.
    val scope = rememberCoroutineScope()
    // The three callbacks are remembered per actions object, so the field and buttons keep the
    // same handler instances across recompositions.
    val onUrl = remember(actions) { ServerUrlChangeCallback(actions) }
    val save = remember(actions) { SaveCallback(actions) }
    val useDefault = remember(actions) { ResetToDefaultCallback(actions) }
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.border(1.dp, WarnBorder, RoundedCornerShape(14.dp)), content = S.techWarningBanner)
    SettingsCard {
        Text(stringResource(R.string.lite_settings_server), fontWeight = FontWeight.Bold)
        // The field shows state.serverUrl, so typed text appears only after the URL-change action
        // makes the host report the new value.
        OutlinedTextField(
            value = state.serverUrl,
            onValueChange = onUrl,
            label = S.serverLabel,
            isError = state.serverUrlStatus == ServerUrlStatus.Invalid,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth().automationId("settingsServerUrl"),
        )
        // The default address line is hidden when the default is blank.
        if (state.defaultServerUrl.isNotBlank()) {
            InfoLine(stringResource(R.string.lite_settings_server_default), state.defaultServerUrl, monospace = true)
        }
        // The field is also flagged as an error when the status is Invalid. None shows no status
        // line.
        when (state.serverUrlStatus) {
            ServerUrlStatus.Invalid -> Text(stringResource(R.string.lite_settings_server_invalid), color = ErrorInk, modifier = Modifier.automationId("serverUrlStatus"))
            ServerUrlStatus.Saved -> Text(stringResource(R.string.lite_settings_server_saved), color = MaterialTheme.colorScheme.primary, modifier = Modifier.automationId("serverUrlStatus"))
            ServerUrlStatus.ResetToDefault -> Text(stringResource(R.string.lite_settings_server_reset), modifier = Modifier.automationId("serverUrlStatus"))
            ServerUrlStatus.None -> Unit
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = useDefault, modifier = Modifier.weight(1f).automationId("btnServerUseDefault"), content = S.useDefaultText)
            Button(onClick = save, modifier = Modifier.weight(1f).automationId("btnServerSave"), content = S.saveText)
        }
    }
    // Null means no dialog. A list, even an empty one, opens the reset dialog, and an empty list
    // means nothing blocks the reset.
    var blockers by remember { mutableStateOf<List<ResetDialogMessage>?>(null) }
    SettingsCard {
        Text(stringResource(R.string.lite_settings_reset), fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.lite_settings_reset_help), color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (state.resetFailed) Text(stringResource(R.string.lite_settings_reset_failed), color = ErrorInk)
        // Blockers are read in a coroutine. If reading them throws, runCatching turns the failure
        // into null, and resetDialogMessages builds the dialog lines from that.
        OutlinedButton(
            onClick = { scope.launch { blockers = resetDialogMessages(runCatching { actions.readResetBlockers() }.getOrNull()) } },
            modifier = Modifier.fillMaxWidth().automationId("btnResetDevice"),
            content = S.resetDeviceText,
        )
    }
    // Either dialog path clears blockers first; a reset also calls resetDevice.
    blockers?.let { lines ->
        ResetDialog(lines, onReset = { blockers = null; actions.resetDevice() }, onDismiss = { blockers = null })
    }
}

/**
 * The reset question: what still blocks it (pending sales, a sale in progress, saved tickets), or,
 * when nothing does, the hold-to-reset bar.
 */
@Composable
private fun ResetDialog(lines: List<ResetDialogMessage>, onReset: () -> Unit, onDismiss: () -> Unit) {
    // The only dialog button is cancel. The reset itself happens only through the hold bar, which
    // appears only when the list is empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.lite_settings_reset_q)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.automationId("resetDialog")) {
                // An empty list means nothing blocks the reset, so the all-sent note and the hold
                // bar are shown instead of the blocker lines.
                if (lines.isEmpty()) {
                    Text(stringResource(R.string.lite_settings_reset_all_sent))
                    HoldToReset(stringResource(R.string.lite_settings_hold_to_reset), onReset)
                } else {
                    // A line with a count uses it as both the plural quantity and the shown
                    // number; a line without one uses a plain string.
                    lines.forEach { line ->
                        Text(
                            if (line.count != null) pluralStringResource(line.resource, line.count, line.count)
                            else stringResource(line.resource),
                            color = ErrorInk,
                        )
                    }
                    Text(stringResource(R.string.lite_settings_reset_pending_help))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.automationId("btnResetCancel")) {
                Text(stringResource(R.string.lite_settings_cancel))
            }
        },
    )
}

/** A bar that fills while held and resets the device once full; released early it empties again. */
@Composable
private fun HoldToReset(label: String, onReset: () -> Unit) {
    // progress is an Animatable, so its fill can be animated up or down while held or released,
    // and it is read as a 0 to 1 width fraction.
    val scope = rememberCoroutineScope()
    val progress = remember { Animatable(0f) }
    val haptics = LocalHapticFeedback.current
    // fired records that the reset has already been triggered; its negation is passed to the
    // detector.
    val fired = remember { mutableStateOf(false) }
    // rememberUpdatedState lets a detector built earlier still call the newest onReset after
    // recompositions.
    val confirm = rememberUpdatedState(onReset)
    val shape = RoundedCornerShape(14.dp)
    // pointerInput is keyed on fired, so the gesture detector is torn down and rebuilt when that
    // flag changes. Clipping to the shape keeps the fill inside the rounded border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(shape)
            .border(1.5.dp, ErrorInk, shape)
            .pointerInput(fired.value, TapDetector(!fired.value, scope, progress, 3000, haptics, fired, confirm))
            .automationId("btnHoldToReset"),
        contentAlignment = Alignment.Center,
    ) {
        // Anchored at the start, the fill grows from the left edge as progress rises. It is drawn
        // before the label so the text stays on top.
        Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(progress.value).background(ErrorContainer))
        Text(label, color = ErrorInk, fontWeight = FontWeight.Bold)
    }
}
