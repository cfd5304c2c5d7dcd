/*
 * Renders the refund workflow at the counter. A badged button opens a dialog with one card per
 * order that has a refund. Each card shows the refund's details and the payee's DuitNow ID, and
 * lets staff pick an image of the transfer slip, which goes to uploadRefundSlip along with the
 * card's state holders. Cards can also embed goodwill-credit controls. These check the amount and
 * an optional PIN locally before calling submitGoodwill. Nearly all UI state lives in remember
 * blocks, so it is lost when a composable leaves composition; only the goodwill requestId is
 * saveable.
 */
package com.garnevel.core.fnbui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.khaimedia.GoodwillStaffPin
import com.garnevel.core.khaimedia.goodwillRefusalResource
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.LocalDiagnosticPresenter
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun KhaiRefundEntry(
    refunds: List<OrderRequest>,
    client: KhaiCounterClient?,
    staff: String,
    refresh: () -> Unit,
    error: String = "",
    errorCause: Throwable? = null,
    showGoodwill: Boolean = true
) {
    // Plain remember, so the dialog is closed again after the activity is recreated.
    val open = remember { mutableStateOf(false) }
    // The badge appears only when refunds exist and shows their count.
    BadgedBox({ if (refunds.isNotEmpty()) Badge { Text("${refunds.size}") } }) {
        // Opening the dialog also calls refresh, so the list is reloaded each time staff look at
        // it.
        OutlinedButton(onClick = { open.value = true; refresh() }, modifier = Modifier.heightIn(min = 48.dp)) {}
    }
    // Returning early keeps the dialog and every card out of composition while it is closed.
    if (!open.value) return
    KhaiTabletDialog(close = { open.value = false }) {
        Text(stringResource(R.string.kd_refunds_to_make), style = MaterialTheme.typography.headlineSmall)
        // Precedence: an error with a cause gets diagnostic text, then a plain non-blank error,
        // and only with no error does an empty list show the "no refunds" message.
        if (errorCause != null) DiagnosticText(error, color = MaterialTheme.colorScheme.error, cause = errorCause) else if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error) else if (refunds.isEmpty()) Text(stringResource(R.string.kd_no_refunds_to_make))
        // Keying by orderRequestId ties each card's remembered busy, note and confirmed state to
        // its order, even if the list is reordered or shrinks.
        refunds.forEach { order -> key(order.orderRequestId) {
            KhaiRefundCard(order, client, staff, refresh, showGoodwill)
            HorizontalDivider()
        }}
    }
}

@Composable
private fun KhaiRefundCard(order: OrderRequest, client: KhaiCounterClient?, staff: String, refresh: () -> Unit, showGoodwill: Boolean) {
    // Orders without a refund render nothing at all.
    val refund = order.refund ?: return
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // confirmed is keyed on the refund object, so a refreshed refund that differs resets the local
    // "sent" flag.
    val busy = remember { mutableStateOf(false) }; val confirmed = remember(refund) { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }; val cause = remember { mutableStateOf<Throwable?>(null) }
    val reportsDetails = LocalDiagnosticPresenter.current != null; val prompt = stringResource(R.string.kd_choose_an_image_smaller_than_8_mb)
    // The guard drops a cancelled pick, a pick that arrives while an upload is running, and a pick
    // made without a client.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null || busy.value || client == null) return@rememberLauncherForActivityResult
        // busy is set before launching, which disables the upload button and makes the guard above
        // ignore further picks until busy is cleared.
        busy.value = true; note.value = ""; cause.value = null
        scope.launch { uploadRefundSlip(client,order,staff,refresh,context,uri,prompt,confirmed,note,reportsDetails,cause,busy) }
    }
    Text("${order.orderNo.orEmpty()} - ${order.customerName}", style = MaterialTheme.typography.titleLarge)
    Text(khaiMoney(refund.amount), style = MaterialTheme.typography.headlineSmall)
    Text(refund.reason)
    // Overdue means dueBy is before the current instant; the time is shown in the device zone,
    // e.g. "05 Mar 14:30", in the error colour when overdue.
    refund.dueBy?.let { due -> val overdue = due.isBefore(OffsetDateTime.now()); val status = (if (overdue) stringResource(R.string.kd_overdue) else stringResource(R.string.kd_due)) + ": " + due.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM HH:mm")); Text(status, color = if (overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface) }
    if (refund.payeeDuitNowId.isBlank()) Text(stringResource(R.string.kd_waiting_for_the_customer_s_payment_details)) else {
        Text(stringResource(R.string.kd_pay_to_duitnow_id, refund.payeeDuitNowId, refund.payeeName))
        // The IS_SENSITIVE extra marks the copied DuitNow ID as sensitive, so Android can hide it
        // in clipboard previews.
        TextButton({ (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("DuitNow", refund.payeeDuitNowId).apply { description.extras = PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) } }) }, Modifier.heightIn(min = 48.dp)) {}
    }
    // A local confirmation shows the waiting message at once, before the server status becomes
    // ShopSaysRefunded.
    if (confirmed.value || refund.status == "ShopSaysRefunded") Text(stringResource(R.string.kd_waiting_for_to_confirm, order.customerName)) else if (refund.status == "NotReceived") Text(stringResource(R.string.kd_not_received_khaid_support_will_contact_you))
    // A message with a cause gets diagnostic text; otherwise a non-blank note is shown as plain
    // error text.
    cause.value?.let { DiagnosticText(note.value, color = MaterialTheme.colorScheme.error, cause = it) } ?: if (note.value.isNotBlank()) Text(note.value, color = MaterialTheme.colorScheme.error) else null
    // Slip upload is offered only for Bank refunds that are Owed or NotReceived and not yet
    // confirmed here.
    if (refund.status in setOf("Owed", "NotReceived") && !confirmed.value && refund.method == "Bank") {
        val missing = stringResource(R.string.kd_waiting_for_the_customer_s_payment_details)
        // With no payee ID, tapping shows the missing-details note instead of opening the
        // image-only picker.
        Button({ if (refund.payeeDuitNowId.isBlank()) note.value = missing else picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.heightIn(min = 48.dp), enabled = !busy.value && client != null) {}
    }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    // inRefundsList is true here so khaiGoodwillVisible can tell the refunds dialog apart from
    // other callers.
    if (showGoodwill) KhaiGoodwillControls(order, client, staff, refresh, inRefundsList = true)
}

@Composable
fun KhaiGoodwillControls(order: OrderRequest, client: KhaiCounterClient?, staff: String, refresh: () -> Unit, inRefundsList: Boolean = false) {
    // When hidden, none of the state below is created, so it starts fresh once the controls
    // appear.
    val visible = khaiGoodwillVisible(order, inRefundsList)
    if (!visible) return
    // reason is a chip index: 0 none, 1 five, 2 ten, 3 other (custom amount).
    val reason = remember(order.orderRequestId) { mutableStateOf(0) }; val custom = remember(order.orderRequestId) { mutableStateOf("") }
    val note = remember(order.orderRequestId) { mutableStateOf("") }; val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }; val cause = remember { mutableStateOf<Throwable?>(null) }
    // busy, message, cause and added are not keyed, so they carry over if the order changes in
    // place; the other fields reset.
    val added = remember { mutableStateOf(false) }; val refusal = remember(order.orderRequestId) { mutableStateOf<Int?>(null) }
    val needsPin = remember(order.orderRequestId) { mutableStateOf(false) }; val pin = remember(order.orderRequestId) { mutableStateOf("") }
    // requestId survives recreation and stays the same across repeated submissions for one order;
    // only a new orderRequestId produces a fresh UUID.
    val requestId = rememberSaveable(order.orderRequestId) { mutableStateOf(UUID.randomUUID().toString()) }
    val reportsDetails = LocalDiagnosticPresenter.current != null; val scope = rememberCoroutineScope()
    Text(stringResource(R.string.kd_add_goodwill_credit), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.kd_comes_off_your_future_sales_to_shown_in_your_till_as_khaidelivery_credit, order.customerName))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Picking a chip clears the "credit added" notice, so it never describes an amount other
        // than the one selected.
        val sym = LocalCurrencySymbol.current; listOf(stringResource(R.string.kd_none), "${sym}5", "${sym}10", stringResource(R.string.kd_other)).forEachIndexed { i, label -> FilterChip(selected = reason.value == i, onClick = { reason.value = i; added.value = false }, label = { Text(label) }, Modifier.heightIn(min = 48.dp), enabled = !busy.value) }
    }
    // The custom amount field exists only for the "other" chip; the note field appears for any
    // amount chip.
    if (reason.value == 3) OutlinedTextField(custom.value, { custom.value = it }, enabled = !busy.value, label = {})
    if (reason.value != 0) OutlinedTextField(note.value, { note.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = {})
    if (needsPin.value) GoodwillStaffPin(pin.value, { pin.value = it }, enabled = !busy.value)
    if (added.value) Text(stringResource(R.string.kd_credit_added))
    refusal.value?.let { Text(stringResource(it), Modifier.testTag("goodwillRefusal"), color = MaterialTheme.colorScheme.error) }
    cause.value?.let { DiagnosticText(message.value, color = MaterialTheme.colorScheme.error, cause = it) } ?: if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error) else null
    Button({
        // Clearing every outcome first ensures each press shows only its own result.
        message.value = ""; cause.value = null; refusal.value = null; added.value = false
        // "None" maps to null, so pressing submit with no amount selected gives the invalid-amount
        // refusal.
        val amount = when (reason.value) { 1 -> BigDecimal(5); 2 -> BigDecimal(10); 3 -> custom.value.toBigDecimalOrNull(); else -> null }
        // Amounts must be positive with at most two decimals after trailing zeros are removed:
        // "2.50" becomes 2.5 (scale 1, accepted), "10.00" becomes 1E+1 (scale −1, accepted),
        // "2.505" has scale 3 and is refused.
        if (amount == null || amount <= BigDecimal.ZERO || amount.stripTrailingZeros().scale() > 2) { refusal.value = goodwillRefusalResource("InvalidGoodwillAmount"); return@Button }
        if (client == null) { refusal.value = R.string.kd_goodwill_connect; return@Button }
        // A required PIN must be exactly six characters; it is copied into submittedPin and
        // cleared from the field before the launch, and is null when no PIN is needed.
        if (needsPin.value && pin.value.length != 6) { refusal.value = goodwillRefusalResource("GoodwillPermissionRequired"); return@Button }; val submittedPin = if (needsPin.value) pin.value else null; pin.value = ""; busy.value = true
        // Every state holder goes to submitGoodwill along with the stable requestId; busy stays
        // true and the button stays disabled until that coroutine clears it.
        scope.launch { submitGoodwill(submittedPin, client,order,amount,staff,refresh,requestId,note,reason,custom,needsPin,added,refusal,message,reportsDetails,cause,busy) }
    }, Modifier.heightIn(min = 48.dp), enabled = !busy.value) {}
}
