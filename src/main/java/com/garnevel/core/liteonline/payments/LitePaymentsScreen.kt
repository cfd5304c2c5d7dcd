/*
 * Draws the payments drill-down from one model: its state flow is collected, and `s.page` sets
 * both the top-bar title and the part drawn in the scrolling body. Every part needs a loaded
 * `PaymentsView`; until one arrives, only the error and a loading spinner can show. The parts send
 * each toggle, field edit and button through the model or small action objects, and they mark
 * progress by comparing `s.busy` with one `PaymentsBusy` value each. The system back key and the
 * top-bar back both call `vm.back(page)` with the starting page and close the screen when it
 * returns false. The summary texts, the QR cards and the bank fields are public and read the
 * colours given by `ProvidePaymentsColors`.
 */
package com.garnevel.core.liteonline.payments

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garnevel.core.liteonline.LiteOnlineColors
import com.garnevel.core.liteonline.LocalOnlineColors
import com.garnevel.core.liteonline.OnlineButton
import com.garnevel.core.liteonline.OnlineButtonKind
import com.garnevel.core.liteonline.OnlineCard
import com.garnevel.core.liteonline.OnlineError
import com.garnevel.core.liteonline.OnlineRow
import com.garnevel.core.liteonline.OnlineSwitch
import com.garnevel.core.liteonline.OnlineType
import com.garnevel.core.liteonline.R
import com.garnevel.core.liteonline.RowDivider
import com.garnevel.core.liteonline.TopBar
import com.garnevel.core.liteonline.tag
import kotlinx.coroutines.launch

/**
 * The payments drill-down: the payment QR and the ways the shop takes money, the riders trusted
 * with cash, and the scan, confirm and bank pages they open. It starts on [page]; [scanner]
 * draws the camera that reads a QR and hands over its text.
 */
@Composable
fun LitePaymentsScreen(
    client: PaymentsClient,
    onClose: () -> Unit,
    page: PaymentsPage = PaymentsPage.Payments,
    accent: LiteOnlineColors = LiteOnlineColors.fnb,
    deviceName: String? = null,
    scanner: @Composable (onDecoded: (String) -> Unit, modifier: Modifier) -> Unit,
) {
    // The holder is created once per ViewModelStoreOwner with the starting page. Passing a
    // different `page` or `client` later does not rebuild it.
    val vm = viewModel { PaymentsHolder(client, page) }.vm
    val s by vm.state.collectAsStateWithLifecycle()
    // Keyed on the model, so the load runs once for it and not on every recomposition.
    LaunchedEffect(vm) { vm.load() }
    // The starting page is handed to `back`, and a false result closes the screen. The top-bar
    // back repeats exactly this rule.
    BackHandler { if (!vm.back(page)) onClose() }
    ProvidePaymentsColors(accent) {
        val colors = LocalOnlineColors.current
        Column(Modifier.fillMaxSize().background(colors.ground)) {
            // The `when` has no `else`, so a new page must get a title here.
            TopBar(
                title = stringResource(
                    when (s.page) {
                        PaymentsPage.Payments -> R.string.lpy_title
                        PaymentsPage.Riders -> R.string.lpy_riders_title
                        PaymentsPage.Scan -> R.string.lpy_scan_title
                        PaymentsPage.Confirm -> R.string.lpy_confirm_title
                        PaymentsPage.Bank -> R.string.lpy_bank
                    },
                ),
                onBack = { if (!vm.back(page)) onClose() },
                deviceName = deviceName,
            )
            // `weight(1f)` gives the body the height left under the top bar so that it can scroll.
            // It is padded clear of the navigation bar.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Retry is offered only while nothing has loaded. It calls `vm::load` directly.
                s.problem?.let {
                    OnlineError(
                        message = problemText(it),
                        modifier = Modifier.tag("paymentsError"),
                        retry = if (s.view == null) stringResource(R.string.lpy_retry) to vm::load else null,
                    )
                }
                val view = s.view
                // With no view, the spinner shows only while `s.loading`. A failed load leaves
                // just the error above.
                if (view == null) {
                    if (s.loading) {
                        Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = colors.primary)
                        }
                    }
                } else {
                    // Scan, Confirm and Bank do not take the view, but they are still drawn only
                    // after it has loaded.
                    when (s.page) {
                        PaymentsPage.Payments -> PaymentsPart(s, view, vm)
                        PaymentsPage.Riders -> RidersPart(s, view, vm)
                        PaymentsPage.Scan -> ScanPart(s, vm, scanner)
                        PaymentsPage.Confirm -> ConfirmPart(s, vm)
                        PaymentsPage.Bank -> BankPart(s, vm)
                    }
                }
            }
        }
    }
}

/** Gives the payments pieces below it the online colours [colors]. */
@Composable
fun ProvidePaymentsColors(colors: LiteOnlineColors, content: @Composable () -> Unit) {
    // Only colours are provided. Content outside this block keeps whatever colours its caller set.
    CompositionLocalProvider(LocalOnlineColors provides colors, content = content)
}

/** The payment settings in one line: the QR first, then each way of paying that is on. */
@Composable
fun paymentsSummaryText(view: PaymentsView): String =
    PaymentsRules.summaryParts(view).map { partText(it) }.joinToString(", ")

/** The rider settings in one line: self delivery, and how many riders are trusted with cash. */
@Composable
fun ridersSummaryText(view: PaymentsView): String {
    // Self delivery comes first when it is on. The count follows, for example "self, 2 trusted",
    // and zero riders give the no-riders text instead of "0".
    val riders = PaymentsRules.ridersSummary(view)
    return listOfNotNull(
        if (riders.selfDelivery) stringResource(R.string.lpy_self) else null,
        if (riders.trusted > 0) "${riders.trusted} ${stringResource(R.string.lpy_trusted)}" else stringResource(R.string.lpy_no_riders),
    ).joinToString(", ")
}

/** What the checked QR pays into: its scheme, the payee and the account, with any warnings. */
@Composable
fun CheckCard(check: QrCheck, modifier: Modifier = Modifier) {
    val c = LocalOnlineColors.current
    OnlineCard(modifier) {
        // Falls back to the expected scheme when the scan found none, and to an empty line when
        // both are null.
        Text(check.scheme ?: check.expectedScheme.orEmpty(), color = c.primaryDark, style = OnlineType.chip)
        Text(
            check.merchantName ?: stringResource(R.string.lpy_payee_unknown),
            color = c.ink,
            style = OnlineType.rowTitle,
            modifier = Modifier.tag("paymentsPayee"),
        )
        // The masked account line is drawn only when the check found one.
        check.maskedAccountId?.let { Text(it, color = c.muted, style = OnlineType.mono) }
        // Each warning is independent, so a QR can show both the scheme mismatch and the name
        // difference.
        if (!check.schemeMatches) {
            Text(stringResource(R.string.lpy_scheme_mismatch), color = c.warnInk, style = OnlineType.rowSub)
        }
        if (check.nameDiffers) {
            Text(stringResource(R.string.lpy_name_differs), color = c.warnInk, style = OnlineType.rowSub)
        }
    }
}

/** The shop has no payment QR yet: says it is needed and offers to add one. */
@Composable
fun QrRequiredCard(onScan: () -> Unit, modifier: Modifier = Modifier) {
    val c = LocalOnlineColors.current
    // The warning background marks this card as something that must be done before payments work.
    OnlineCard(modifier, background = c.warnBg) {
        Text(stringResource(R.string.lpy_qr_none), color = c.warnInk, style = OnlineType.rowTitle)
        Text(stringResource(R.string.lpy_qr_required_hint), color = c.ink2, style = OnlineType.rowSub)
        OnlineButton(
            text = stringResource(R.string.lpy_add_qr),
            onClick = onScan,
            modifier = Modifier.padding(top = 10.dp).tag("paymentsAddQr"),
            height = 48.dp,
        )
    }
}

/** The bank account a transfer goes to: bank, account holder and account number. */
@Composable
fun BankFields(
    bankName: String,
    onBankName: (String) -> Unit,
    accountName: String,
    onAccountName: (String) -> Unit,
    accountNumber: String,
    onAccountNumber: (String) -> Unit,
) {
    // Only the account number asks for a number keyboard. All three fields pass raw text straight
    // to their callbacks.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PayField(bankName, onBankName, stringResource(R.string.lpy_bank_name), "paymentsBankName")
        PayField(accountName, onAccountName, stringResource(R.string.lpy_bank_account_name), "paymentsBankAccountName")
        PayField(
            accountNumber,
            onAccountNumber,
            stringResource(R.string.lpy_bank_account_number),
            "paymentsBankAccountNumber",
            KeyboardType.Number,
        )
    }
}

@Composable
private fun ColumnScope.PaymentsPart(s: PaymentsUiState, view: PaymentsView, vm: PaymentsViewModel) {
    val c = LocalOnlineColors.current
    // Without a QR, the card asks for one and opens Scan. With a QR, the row's title is the first
    // summary part, and its subtitle is the payee and masked account, or the unread text when both
    // are missing.
    if (!view.qr.hasQr) {
        QrRequiredCard(onScan = { vm.open(PaymentsPage.Scan) }, modifier = Modifier.tag("paymentsQrRequired"))
    } else {
        OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            OnlineRow(
                title = partText(PaymentsRules.summaryParts(view).first()),
                subtitle = listOfNotNull(view.qr.merchantName, view.qr.maskedAccountId).joinToString(" ")
                    .ifBlank { stringResource(R.string.lpy_qr_unread) },
                modifier = Modifier.tag("paymentsQr"),
                onClick = { vm.open(PaymentsPage.Scan) },
                trailing = { Text(stringResource(R.string.lpy_change), color = c.primaryDark, style = OnlineType.chip) },
            )
        }
    }
    // Each switch shows busy only when `s.busy` names its own setting, so one change in flight
    // does not lock the others.
    OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
        ToggleRow(
            stringResource(R.string.lpy_cash_pickup), stringResource(R.string.lpy_cash_pickup_sub),
            view.cashAtPickup, s.busy == PaymentsBusy.CashAtPickup, "paymentsCashPickup", vm::setCashAtPickup,
        )
        RowDivider()
        // The subtitle tells whether cash on delivery can be turned on now or still needs riders
        // first.
        ToggleRow(
            stringResource(R.string.lpy_cod),
            stringResource(if (view.cashOnDeliveryAllowed) R.string.lpy_cod_self else R.string.lpy_cod_needs),
            view.cashOnDelivery, s.busy == PaymentsBusy.CashOnDelivery, "paymentsCod", vm::setCashOnDelivery,
        )
        RowDivider()
        // When a masked account exists, the subtitle shows the bank name (if any) and the masked
        // number. Otherwise it shows the generic bank hint.
        ToggleRow(
            stringResource(R.string.lpy_bank),
            view.safeBankAccountMasked?.let { listOfNotNull(view.bankName, it).joinToString(" ") }
                ?: stringResource(R.string.lpy_bank_sub),
            view.bankTransfer, s.busy == PaymentsBusy.BankTransfer, "paymentsBank", vm::setBankTransfer,
        )
        // The link to edit the bank details appears only while bank transfer is on.
        if (view.bankTransfer) {
            Text(
                stringResource(R.string.lpy_change),
                color = c.primaryDark,
                style = OnlineType.chip,
                modifier = Modifier.clickable { vm.open(PaymentsPage.Bank) }.padding(vertical = 12.dp).tag("paymentsBankEdit"),
            )
        }
    }
    OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
        OnlineRow(
            title = stringResource(R.string.lpy_riders_title),
            subtitle = ridersSummaryText(view),
            modifier = Modifier.tag("paymentsRiders"),
            onClick = { vm.open(PaymentsPage.Riders) },
        )
    }
}

@Composable
private fun ColumnScope.RidersPart(s: PaymentsUiState, view: PaymentsView, vm: PaymentsViewModel) {
    val c = LocalOnlineColors.current
    Text(stringResource(R.string.lpy_riders_hint), color = c.ink2, style = OnlineType.rowSub)
    OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
        ToggleRow(
            stringResource(R.string.lpy_self), stringResource(R.string.lpy_self_sub),
            view.selfDelivery, s.busy == PaymentsBusy.SelfDelivery, "paymentsSelf", vm::setSelfDelivery,
        )
    }
    OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
        // The empty note and the rider rows never appear together, because the loop draws nothing
        // for an empty list.
        if (view.trustedRiders.isEmpty()) {
            Text(stringResource(R.string.lpy_no_riders), color = c.muted, style = OnlineType.rowSub, modifier = Modifier.padding(vertical = 14.dp))
        }
        // Dividers go only between riders, never above the first one.
        view.trustedRiders.forEachIndexed { i, rider ->
            if (i > 0) RowDivider()
            // A rider with a blank name is titled by phone number. Each rider's tags carry its id,
            // so rows stay distinct.
            OnlineRow(
                title = rider.name.ifBlank { rider.phone },
                subtitle = rider.phone,
                modifier = Modifier.tag("paymentsRider_${rider.riderId}"),
                trailing = {
                    OnlineButton(
                        text = stringResource(R.string.lpy_remove),
                        onClick = { vm.removeRider(rider.riderId) },
                        modifier = Modifier.padding(start = 8.dp).fillMaxWidth(0.4f).tag("paymentsRiderRemove_${rider.riderId}"),
                        kind = OnlineButtonKind.Quiet,
                        busy = s.removing == rider.riderId,
                    )
                },
            )
        }
    }
    // The phone field and the add button appear only below `maxTrustedRiders`. At the limit, a
    // note replaces them.
    if (view.trustedRiders.size < view.maxTrustedRiders) {
        PayField(s.riderPhone, RidersPageSetRiderPhone(vm), stringResource(R.string.lpy_rider_phone), "paymentsRiderPhone", KeyboardType.Phone)
        OnlineButton(
            text = stringResource(R.string.lpy_add_rider),
            onClick = RidersPageAddRider(vm),
            modifier = Modifier.tag("paymentsAddRider"),
            busy = s.busy == PaymentsBusy.AddRider,
        )
    } else {
        Text(stringResource(R.string.lpy_max_riders), color = c.muted, style = OnlineType.rowSub)
    }
    // The added note follows the model's `riderAdded` flag.
    if (s.riderAdded) Text(stringResource(R.string.lpy_rider_added), color = c.okInk, style = OnlineType.rowSub)
}

@Composable
private fun ColumnScope.ScanPart(
    s: PaymentsUiState,
    vm: PaymentsViewModel,
    scanner: @Composable (onDecoded: (String) -> Unit, modifier: Modifier) -> Unit,
) {
    val c = LocalOnlineColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both callbacks are wrapped in `rememberUpdatedState`, so the picker task started below reads
    // the latest lambdas even after recomposition.
    val unreadable = rememberUpdatedState(PaymentsPagesPhotoUnreadable(vm))
    val photo = rememberUpdatedState<(ByteArray) -> Unit> { bytes -> vm.checkPhoto(bytes) }
    // `GetContent` gives a null uri when the user cancels, and then nothing happens. The task runs
    // in a scope tied to this part, so it is cancelled if the part leaves composition.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { QrPhotoPickerTask(context, uri, unreadable, photo).load() }
    }
    Text(stringResource(R.string.lpy_scan_hint), color = c.ink2, style = OnlineType.rowSub)
    // The host's camera gets a callback for each decoded text, and it lays itself out inside the
    // given 280 dp box.
    scanner(PaymentsPagesCheckText(vm), Modifier.fillMaxWidth().height(280.dp).tag("paymentsScanner"))
    if (s.busy == PaymentsBusy.Check) Text(stringResource(R.string.lpy_checking), color = c.ink2, style = OnlineType.rowSub)
    OnlineButton(
        text = stringResource(R.string.lpy_choose_photo),
        onClick = { pick.launch("image/*") },
        modifier = Modifier.tag("paymentsQrPhoto"),
        kind = OnlineButtonKind.Line,
        busy = s.busy == PaymentsBusy.Check,
    )
}

@Composable
private fun ColumnScope.ConfirmPart(s: PaymentsUiState, vm: PaymentsViewModel) {
    val c = LocalOnlineColors.current
    Text(stringResource(R.string.lpy_confirm_hint), color = c.ink2, style = OnlineType.rowSub)
    s.check?.let { CheckCard(it, Modifier.tag("paymentsCheck")) }
    // Saves the checked QR through an action object and shows busy until `SaveQr` clears.
    OnlineButton(
        text = stringResource(R.string.lpy_yes_use),
        onClick = ConfirmPageConfirmQr(vm),
        modifier = Modifier.tag("paymentsUseQr"),
        kind = OnlineButtonKind.Khai,
        busy = s.busy == PaymentsBusy.SaveQr,
    )
    // Returns to scanning without saving. The current check is left to the model.
    OnlineButton(
        text = stringResource(R.string.lpy_scan_again),
        onClick = { vm.open(PaymentsPage.Scan) },
        modifier = Modifier.tag("paymentsScanAgain"),
        kind = OnlineButtonKind.Quiet,
    )
}

@Composable
private fun ColumnScope.BankPart(s: PaymentsUiState, vm: PaymentsViewModel) {
    val c = LocalOnlineColors.current
    // The three fields edit the draft strings in the state, and nothing is sent until the save
    // button is pressed.
    Text(stringResource(R.string.lpy_bank_note), color = c.ink2, style = OnlineType.rowSub)
    BankFields(
        bankName = s.bankName,
        onBankName = BankPageSetBankName(vm),
        accountName = s.bankAccountName,
        onAccountName = BankPageSetBankAccountName(vm),
        accountNumber = s.bankAccountNumber,
        onAccountNumber = BankPageSetBankAccountNumber(vm),
    )
    OnlineButton(
        text = stringResource(R.string.lpy_save),
        onClick = BankPageSaveBank(vm),
        modifier = Modifier.tag("paymentsBankSave"),
        busy = s.busy == PaymentsBusy.Bank,
    )
}

/**
 * The row gets the tag plus "Row", and the switch gets the bare tag. The title doubles as the
 * switch's content description.
 */
@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    on: Boolean,
    busy: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
) {
    OnlineRow(
        title = title,
        subtitle = subtitle,
        modifier = Modifier.tag("${tag}Row"),
        trailing = { OnlineSwitch(on, onChange, title, Modifier.tag(tag), busy = busy) },
    )
}

/**
 * Single-line field that uses the text keyboard unless another type is given. Every edit goes to
 * `onChange` unfiltered.
 */
@Composable
private fun PayField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    val c = LocalOnlineColors.current
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().tag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = c.primary,
            focusedBorderColor = c.primary,
            focusedLabelColor = c.primaryDark,
        ),
    )
}

/**
 * Has no `else`, so every `PaySummaryPart` must be worded here for the code to compile.
 */
@Composable
private fun partText(part: PaySummaryPart): String = stringResource(
    when (part) {
        PaySummaryPart.DuitNowQr -> R.string.lpy_part_duitnow
        PaySummaryPart.PromptPayQr -> R.string.lpy_part_promptpay
        PaySummaryPart.QrMissing -> R.string.lpy_part_qr_missing
        PaySummaryPart.CashAtPickup -> R.string.lpy_part_cash_pickup
        PaySummaryPart.CashOnDelivery -> R.string.lpy_part_cod
        PaySummaryPart.BankTransfer -> R.string.lpy_part_bank
    },
)

/**
 * Maps each problem to its message. With no `else`, a new `PaymentsProblem` fails to compile until
 * it is added here.
 */
@Composable
private fun problemText(problem: PaymentsProblem): String = stringResource(
    when (problem) {
        PaymentsProblem.Network -> R.string.lpy_err_network
        PaymentsProblem.Server -> R.string.lpy_err_server
        PaymentsProblem.NotDevice -> R.string.lpy_err_not_device
        PaymentsProblem.QrRequired -> R.string.lpy_err_qr_required
        PaymentsProblem.NeedsRiders -> R.string.lpy_err_needs_riders
        PaymentsProblem.BankAccountNumber -> R.string.lpy_err_bank_number
        PaymentsProblem.NotPaymentQr -> R.string.lpy_err_not_qr
        PaymentsProblem.QrNotFound -> R.string.lpy_err_qr_not_found
        PaymentsProblem.NotAnImage -> R.string.lpy_err_not_image
        PaymentsProblem.Phone -> R.string.lpy_err_phone
        PaymentsProblem.RiderNotFound -> R.string.lpy_err_rider_not_found
        PaymentsProblem.TooManyRiders -> R.string.lpy_err_too_many
    },
)
