/*
 * Builds the two payment steps of the sign-up flow as Compose screens. The first asks the seller
 * to scan their payment QR or pick a photo of it. The second confirms the decoded QR, or, when
 * there is none, summarizes the setup and lets the seller go live without it. Every screen reads
 * one SignUpUiState snapshot and sends each action back to SignUpViewModel (back, publish,
 * scanAgain, setters), so the only local state is the hint toggle from rememberHint.
 * ConfirmQrScreen picks its whole layout on whether paymentQrText is blank: ReadySummary appears
 * only without a QR, and AlsoTake only with one.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.liteui.LiteType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Inventory
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Money
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.liteonline.R
import com.garnevel.core.liteonline.payments.BankFields
import com.garnevel.core.liteonline.payments.CheckCard
import com.garnevel.core.liteonline.payments.ProvidePaymentsColors
import com.garnevel.core.liteonline.payments.QrRequiredCard
import com.garnevel.core.litesignup.SignUpErrorKind
import com.garnevel.core.litesignup.SignUpStep
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

/**
 * Only renders the screen; the scan and photo picking are left to the caller through onScan and
 * onPickPhoto. Tapping the sample art calls the same onScan as the primary button.
 */
@Composable
internal fun PayQrScreen(
    vm: SignUpViewModel,
    s: SignUpUiState,
    errorText: String?,
    onScan: () -> Unit,
    onPickPhoto: () -> Unit,
) {
    val p = LocalSignUpPalette.current
    // Thailand is matched only by the exact code "TH". Any other value, including blank, gets the
    // DuitNow sticker and the DuitNow highlight below.
    val thai = s.moneyCountry == "TH"
    val hint = rememberHint()
    // Spins only when the view model is busy for this step. For example, s.busy true with busyFor
    // ConfirmQr leaves these buttons idle.
    val busy = s.busy && s.busyFor == SignUpStep.PayQr
    SuScreen(
        onBack = { vm.back() },
        stages = stagesOf(s.step),
        title = stringResource(R.string.lpy_scan_title),
        subtitle = stringResource(R.string.lpy_scan_point),
        headExtra = {
            HintToggle(open = hint.value, onToggle = { hint.value = !hint.value }, tag = "signupQrHint")
        },
        errorText = errorText,
        primary = {
            SuButton(
                text = stringResource(R.string.lpy_scan_my_qr),
                onClick = onScan,
                modifier = Modifier.tag("signupScanQr"),
                busy = busy,
            )
            SuButton(
                text = stringResource(R.string.lpy_choose_photo),
                onClick = onPickPhoto,
                modifier = Modifier.tag("signupQrPhoto"),
                kind = SuButtonKind.Line,
            )
        },
    ) {
        HintText(open = hint.value, text = stringResource(R.string.lpy_scan_hint))
        // Sample QR art; tapping it starts a scan.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onScan),
        ) {
            // The art height is a fixed fraction of the available width, so a 350dp-wide box gets
            // a 300dp-tall picture. A blank shop name is passed as null rather than as an empty
            // caption.
            PayQrArt(
                stringResource(
                    if (thai) com.garnevel.core.litesignup.R.string.lsu_sticker_promptpay
                    else com.garnevel.core.litesignup.R.string.lsu_sticker_duitnow,
                ),
                s.shopName.ifBlank { null },
                thai,
                maxWidth,
                maxWidth * 0.85714287f,
            )
        }
        // DuitNow / PromptPay tags; the local scheme is highlighted.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // The two scheme tags swap backgrounds on the country. In Thailand PromptPay gets
            // p.light2 and DuitNow the plain rowLine; elsewhere it is the reverse. Both keep the
            // same text color.
            SuTag(
                text = stringResource(R.string.lpy_part_duitnow),
                bg = if (thai) LiteType.rowLine else p.light2,
                fg = p.primaryDark,
            )
            SuTag(
                text = stringResource(R.string.lpy_part_promptpay),
                bg = if (thai) p.light2 else LiteType.rowLine,
                fg = p.primaryDark,
            )
            SuTag(text = stringResource(R.string.lpy_must), bg = LiteType.okBg, fg = LiteType.okInk)
        }
        // The checking line appears under the tags only while this step is busy, so it follows the
        // same condition as the scan button's spinner.
        if (busy) {
            Text(
                text = stringResource(R.string.lpy_checking),
                modifier = Modifier.fillMaxWidth().tag("signupQrChecking"),
                style = LiteType.rowSub.copy(fontSize = 14.sp),
                color = LiteType.sub2,
            )
        }
    }
}

/**
 * Shows the result of the scan. With a QR it offers publish or rescan and extra payment methods.
 * Without one it turns into a go-live summary where publish is still allowed and the missing QR is
 * flagged.
 */
@Composable
internal fun ConfirmQrScreen(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    val p = LocalSignUpPalette.current
    val check = s.qrCheck
    // A QR text made only of whitespace counts as no QR. This one flag picks the title, the hint
    // toggle, the buttons and the body.
    val hasQr = s.paymentQrText.isNotBlank()
    val hint = rememberHint()
    val busy = s.busy && s.busyFor == SignUpStep.ConfirmQr
    SuScreen(
        onBack = { vm.back() },
        stages = stagesOf(s.step),
        title = stringResource(
            if (hasQr) R.string.lpy_confirm_title
            else com.garnevel.core.litesignup.R.string.lsu_ready_go_live,
        ),
        headExtra = if (hasQr) {
            {
                HintToggle(open = hint.value, onToggle = { hint.value = !hint.value }, tag = "signupConfirmHint")
            }
        } else null,
        // The QR-required error is shown by the QR-required card instead;
        // other errors still surface here.
        errorText = if (s.error?.kind == SignUpErrorKind.QrRequired) null else errorText,
        primary = {
            if (hasQr) {
                // Both branches publish through the same vm.publish call and share this step's
                // busy spinner. Only the label, tag and the presence of the rescan button differ.
                SuButton(
                    text = stringResource(R.string.lpy_yes_use),
                    onClick = { vm.publish() },
                    modifier = Modifier.tag("signupUseQr"),
                    kind = SuButtonKind.Khai,
                    busy = busy,
                )
                SuButton(
                    text = stringResource(R.string.lpy_scan_again),
                    onClick = { vm.scanAgain() },
                    modifier = Modifier.tag("signupScanAgain"),
                    kind = SuButtonKind.Quiet,
                )
            } else {
                // No QR yet: go live without it.
                SuButton(
                    text = stringResource(com.garnevel.core.litesignup.R.string.lsu_go_live),
                    onClick = { vm.publish() },
                    modifier = Modifier.tag("signupGoLive"),
                    kind = SuButtonKind.Khai,
                    busy = busy,
                )
            }
        },
    ) {
        if (hasQr) {
            HintText(open = hint.value, text = stringResource(R.string.lpy_confirm_hint))
        }
        // The payments-module cards inside take their colors from the sign-up palette via
        // p.online(), so they match the rest of the screen.
        ProvidePaymentsColors(colors = p.online()) {
            // The check card needs both a QR and a non-null qrCheck. With QR text but no check
            // result, this slot stays empty and only the hint and AlsoTake show.
            if (hasQr && check != null) {
                CheckCard(
                    check = check,
                    modifier = Modifier.tag("signupQrCard"),
                )
            }
            if (!hasQr) {
                // Summary of what's set so far, then the missing QR with a way to add it.
                ReadySummary(vm = vm, s = s)
                QrRequiredCard(
                    onScan = { vm.scanAgain() },
                    modifier = Modifier.tag("signupQrRequired"),
                )
            }
        }
        if (hasQr) {
            AlsoTake(vm = vm, s = s)
        }
    }
}

/**
 * Lists what is already set up, then always ends with the missing-QR row. Its Add chip and the
 * QrRequiredCard below both lead back to scanning through scanAgain.
 */
@Composable
private fun ReadySummary(vm: SignUpViewModel, s: SignUpUiState) {
    SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
        // listedCount wins when present and savedCount is the fallback. With listedCount null and
        // savedCount 3, the row reads as three items (or dishes for food businesses) online. A
        // count of zero or less hides the row and its divider.
        val count = s.listedCount ?: s.savedCount
        if (count > 0) {
            SuRow(
                title = stringResource(
                    if (vm.kind.isFnb) com.garnevel.core.litesignup.R.string.lsu_pay_menu
                    else com.garnevel.core.litesignup.R.string.lsu_pay_items,
                ),
                subtitle = pluralStringResource(
                    if (vm.kind.isFnb) com.garnevel.core.litesignup.R.plurals.lsu_n_dishes_online
                    else com.garnevel.core.litesignup.R.plurals.lsu_n_items_online,
                    count, count,
                ),
                icon = { IconBox(Icons.Rounded.Inventory, LiteType.okBg, LiteType.okInk) },
            )
            SuDivider()
        }
        if (s.delivery) {
            // Pricing already in state is preferred. Only when deliveryPricing is null does the
            // view model build the view. The title comes from vm.selfDelivery(s), independent of
            // which pricing source was used.
            val deliveryView = s.deliveryPricing ?: vm.deliveryView()
            SuRow(
                title = stringResource(
                    if (vm.selfDelivery(s)) R.string.lpy_self
                    else com.garnevel.core.litesignup.R.string.lsu_delivery_rider,
                ),
                subtitle = deliverySummaryText(deliveryView),
                icon = { IconBox(Icons.Rounded.LocalShipping, LiteType.okBg, LiteType.okInk) },
            )
            SuDivider()
        }
        SuRow(
            title = stringResource(com.garnevel.core.litesignup.R.string.lsu_payment_qr),
            subtitle = stringResource(com.garnevel.core.litesignup.R.string.lsu_not_added),
            modifier = Modifier.tag("signupQrMissingRow"),
            subtitleColor = LiteType.warnInk,
            icon = { IconBox(Icons.Rounded.QrCode2, LiteType.rowLine, LiteType.muted) },
        ) {
            // Tapping Add calls scanAgain, the same action as the scan button on the QR-required
            // card.
            SuChip(
                stringResource(com.garnevel.core.litesignup.R.string.lsu_add),
                false,
                { vm.scanAgain() },
                Modifier.tag("signupQrAdd"),
                40.dp,
            )
        }
    }
}

/**
 * Extra payment methods shown once a QR is in place. Each toggle sends the negation of the current
 * state value, not the value passed to the callback, so the view model always receives a flip of
 * the snapshot it rendered from.
 */
@Composable
private fun AlsoTake(vm: SignUpViewModel, s: SignUpUiState) {
    val p = LocalSignUpPalette.current
    Text(
        text = stringResource(com.garnevel.core.litesignup.R.string.lsu_also_take),
        style = LiteType.tag,
        color = LiteType.muted,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
    SuCard(
        modifier = Modifier.tag("signupAlsoTake"),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp),
    ) {
        SuRow(
            title = stringResource(R.string.lpy_cash_pickup),
            subtitle = stringResource(R.string.lpy_cash_pickup_hint),
            icon = { IconBox(Icons.Rounded.Storefront, LiteType.okBg, LiteType.okInk) },
            trailing = {
                SuToggle(
                    checked = s.cashAtPickup,
                    onCheckedChange = { vm.setCashAtPickup(!s.cashAtPickup) },
                    label = stringResource(R.string.lpy_cash_pickup),
                    modifier = Modifier.tag("signupCash"),
                )
            },
        )
        // COD reads as fine for self-delivery and as a warning otherwise.
        SuDivider()
        // Read once and used for both the COD subtitle text and its color. The view model decides
        // self-delivery from the state, so this row and ReadySummary's delivery title agree.
        val self = vm.selfDelivery(s)
        // The dropship approvals note is attached only when s.codNote is set. Otherwise note is
        // null and the row shows no note.
        SuRow(
            title = stringResource(R.string.lpy_cod),
            subtitle = stringResource(if (self) R.string.lpy_cod_self else R.string.lpy_cod_needs),
            icon = { IconBox(Icons.Rounded.Money, LiteType.okBg, LiteType.okInk) },
            subtitleColor = if (self) LiteType.muted else LiteType.warnInk,
            note = if (s.codNote) { { DropshipApprovalsNote("signupDropshipNoteCod") } } else null,
            trailing = {
                SuToggle(
                    checked = s.cashOnDelivery,
                    onCheckedChange = { vm.setCashOnDelivery(!s.cashOnDelivery) },
                    label = stringResource(R.string.lpy_cod),
                    modifier = Modifier.tag("signupCod"),
                )
            },
        )
        SuDivider()
        SuRow(
            title = stringResource(R.string.lpy_bank),
            subtitle = stringResource(R.string.lpy_bank_sub),
            icon = { IconBox(Icons.Rounded.AccountBalance, LiteType.okBg, LiteType.okInk) },
            trailing = {
                SuToggle(
                    checked = s.bankTransfer,
                    onCheckedChange = { vm.setBankTransfer(!s.bankTransfer) },
                    label = stringResource(R.string.lpy_bank),
                    modifier = Modifier.tag("signupBank"),
                )
            },
        )
        // Bank details form, shown while bank transfer is on.
        if (s.bankTransfer) {
            // The bank form only appears while bank transfer is on. The fields are controlled:
            // each shows the state value and hands edits to the matching view-model setter by
            // method reference, so typing has no effect unless the view model writes the value
            // back to state.
            Column(
                modifier = Modifier.padding(bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Uses the same palette bridge as ConfirmQrScreen so the payments-module fields
                // share the sign-up colors.
                ProvidePaymentsColors(colors = p.online()) {
                    BankFields(
                        bankName = s.bankName,
                        onBankName = vm::setBankName,
                        accountName = s.bankAccountName,
                        onAccountName = vm::setBankAccountName,
                        accountNumber = s.bankAccountNumber,
                        onAccountNumber = vm::setBankAccountNumber,
                    )
                }
            }
        }
    }
}

/**
 * Draws a 40dp rounded square with a 22dp tinted icon. The icon has no content description, so
 * screen readers rely on the row's title and subtitle.
 */
@Composable
private fun IconBox(icon: ImageVector, bg: Color, fg: Color) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = fg)
    }
}
