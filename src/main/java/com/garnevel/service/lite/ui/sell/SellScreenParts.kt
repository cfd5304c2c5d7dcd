package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.LiteCheckoutBar
import com.garnevel.core.liteui.LiteProductTile
import com.garnevel.core.liteui.LocalLitePalette
import com.garnevel.core.model.Customer
import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.CartUndoSnackbar
import com.garnevel.core.posui.counter.MemberNameDialog
import com.garnevel.core.posui.counter.SwipeToRemoveRow
import com.garnevel.service.lite.R
import com.garnevel.service.lite.domain.SellItem
import com.garnevel.service.lite.domain.SellKind
import com.garnevel.service.lite.domain.ServiceCartState
import java.math.BigDecimal
import java.util.UUID

/** The glyphs the sell screen's pieces use. */
internal object RxIcons {
    val Delete: ImageVector get() = Icons.Filled.Delete
    val Close: ImageVector get() = Icons.Filled.Close
    val RemoveCircleOutline: ImageVector get() = Icons.Outlined.RemoveCircleOutline
    val AddCircleOutline: ImageVector get() = Icons.Outlined.AddCircleOutline
    val Person: ImageVector get() = Icons.Filled.Person
    val Hold: ImageVector get() = Icons.Filled.Pause
    val AddShoppingCart: ImageVector get() = Icons.Filled.AddShoppingCart
}

/** Paddings the sell screen's pieces share. */
internal object Spacing {
    val None: Dp = 0.dp
}

/** Goods sit in the grid as compact cards; services and packages get the full card. */
internal val SellKind.isCompactCard: Boolean get() = this == SellKind.Goods

/** The state snapshot a sell piece renders from. */
internal fun sellUiStateOf(state: State<SellUiState>): SellUiState = state.value

/** One provider offered in the provider dialog. */
data class ProviderOption(val id: UUID, val name: String)

/**
 * The dialog's default choice: the line's current provider when still offered, else the only
 * provider when there is just one, else none. [customerId] does not change the choice; the dialog
 * shows the customer's last visit per provider beside each name instead.
 */
internal fun preselectProvider(
    providers: List<ProviderOption>,
    currentProviderId: UUID?,
    @Suppress("UNUSED_PARAMETER") customerId: UUID?,
): UUID? = when {
    currentProviderId != null && providers.any { it.id == currentProviderId } -> currentProviderId
    providers.size == 1 -> providers.single().id
    else -> null
}

/** A grid card for a service or package: name, price and a cart mark, through the lite tile. */
@Composable
internal fun SellCard(item: SellItem, inCart: Boolean, onClick: () -> Unit) {
    LiteProductTile(
        name = item.product.name,
        price = item.product.selling,
        onClick = onClick,
        modifier = Modifier.automationId("sellItem-${item.product.productId}"),
        color = item.product.color,
        selected = inCart,
    )
}

/** A smaller grid card for goods: name and price on one plain card. */
@Composable
internal fun CompactSellCard(item: SellItem, inCart: Boolean, onClick: () -> Unit) {
    val palette = LocalLitePalette.current
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().automationId("sellItem-${item.product.productId}"),
        colors = CardDefaults.cardColors(
            containerColor = if (inCart) palette.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(
                item.product.name,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            MoneyText(item.product.selling, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The cart sheet's body: the ticket with its lines, total and charge bar. Charging closes the
 * sheet first, and only when nothing blocks the cart; otherwise the blocker shows as the notice.
 */
@Composable
internal fun CartSheetBody(
    model: SellViewModel,
    onCharge: () -> Unit,
    onClose: () -> Unit,
) {
    val state = model.state.collectAsStateWithLifecycle()
    TicketSheet(sellUiStateOf(state), model, onCharge = {
        if (model.blockers().isEmpty()) {
            onClose()
            onCharge()
        }
    })
}

/**
 * The ticket sheet's content, emitted into [scope]: title, notice, one swipe-to-remove row per
 * line, the undo snackbar, the total and the charge bar. A row tap sets [selectedLineId], which
 * opens the quantity dialog; a removal keeps the cart before it in [undoState]; [countState]
 * changes after an undo so the rows start again from rest.
 */
@Composable
internal fun ticketSheetContent(
    state: SellUiState,
    model: SellViewModel,
    onCharge: () -> Unit,
    countState: MutableState<Int>,
    undoState: MutableState<Pair<CartUndoEntry<LineItem>, ServiceCartState>?>,
    selectedLineId: MutableState<UUID?>,
    scope: ColumnScope,
) = with(scope) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text(
            text = stringResource(R.string.svc_ticket_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        state.notice?.let { notice ->
            Text(
                text = sellNoticeText(notice),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.automationId("ticketNotice"),
            )
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).automationId("ticketLines")) {
            val lines = state.cart.lines
            items(
                count = lines.size,
                key = TicketSheetKeyAt({ (it as LineItem).lineItemId.toString() }, lines).let { keyAt -> { i: Int -> keyAt(i) ?: i } },
            ) { index ->
                val line = lines[index]
                SwipeToRemoveRow(
                    onRemove = remember(state, line, model) { RemoveLineAction(state, model, line, undoState) },
                    resetKey = countState.value,
                ) {
                    remember(line, state, model) { TicketLineContent(line, state, model, selectedLineId) }()
                }
                HorizontalDivider()
            }
        }
        CartUndoSnackbar(
            entry = undoState.value?.first,
            onUndo = {
                undoState.value?.second?.let(model::restoreCart)
                undoState.value = null
                countState.value++
            },
            onDismiss = { undoState.value = null },
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(stringResource(R.string.svc_ticket_total), style = MaterialTheme.typography.titleMedium)
            MoneyText(
                state.cart.total,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                color = LocalLitePalette.current.primaryDark,
                modifier = Modifier.automationId("ticketTotal"),
            )
        }
        Spacer(Modifier.height(10.dp))
    }
    LiteCheckoutBar(
        itemCount = state.cart.itemCount,
        total = state.cart.total,
        enabled = !state.cart.isEmpty,
        onClick = onCharge,
        modifier = Modifier.automationId("btnChargeFromTicket"),
        actionLabel = stringResource(R.string.svc_sell_charge),
        itemCountLabel = stringResource(R.string.svc_sell_ticket_count, state.cart.itemCount),
    )
}

/** The notice text for the ticket sheet (the same strings as the sell screen's notice line). */
@Composable
private fun sellNoticeText(notice: SellNotice): String = stringResource(
    when (notice) {
        SellNotice.NotFound -> R.string.svc_notice_not_found
        SellNotice.SessionRefused -> R.string.svc_notice_session_refused
        SellNotice.ProviderMissing -> R.string.svc_notice_provider_missing
        SellNotice.PackageNeedsCustomer -> R.string.svc_notice_package_needs_customer
        SellNotice.SessionNotAvailable -> R.string.svc_notice_session_not_available
        SellNotice.CustomerSaveFailed -> R.string.svc_notice_customer_save_failed
    }
)

/** The line whose session-count prompt is open in a ticket row. */
data class PackageCountLine(val lineId: UUID, val name: String, val quantity: BigDecimal)

/**
 * The content of a swipeable ticket row: name and amount (a tap opens the count prompt through
 * [countLineDelegate]), then either the used-session chip (tap to release it), the less/more
 * buttons of a plain line, and the remove button.
 */
@Composable
internal fun SwipeRowContent(
    li: LineItem,
    state: SellUiState,
    vm: SellViewModel,
    countLineDelegate: MutableState<PackageCountLine?>,
) {
    val id = li.lineItemId
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).automationId("ticketRow-$id"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f).clickable {
                countLineDelegate.value = PackageCountLine(id, li.description.orEmpty(), li.quantity)
            },
        ) {
            Text(li.description.orEmpty(), style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            li.serviceProviderName?.let {
                Text(stringResource(R.string.svc_ticket_by, it), style = MaterialTheme.typography.bodySmall)
            }
            MoneyText(li.subTotalAfterTax, style = MaterialTheme.typography.bodyMedium)
        }
        if (li.servicePackageBalanceId != null) {
            AssistChip(
                onClick = { vm.releaseSession(id) },
                label = ComposableSingletons_SellScreenKt.sessionUsedTextLambda,
                trailingIcon = ComposableSingletons_SellScreenKt.closeIconLambda,
                modifier = Modifier.automationId("rowReleaseSession-$id"),
            )
        } else if (!state.cart.isService(id)) {
            IconButton(
                onClick = { ticketLineDecrement(vm, id, li) },
                modifier = Modifier.automationId("rowLess-$id"),
                content = ComposableSingletons_SellScreenKt.lessTicketIconLambda,
            )
            Text(li.quantity.stripTrailingZeros().toPlainString(), style = MaterialTheme.typography.titleMedium)
            IconButton(
                onClick = { ticketLineIncrement(vm, id, li) },
                modifier = Modifier.automationId("rowMore-$id"),
                content = ComposableSingletons_SellScreenKt.moreTicketIconLambda,
            )
        }
        IconButton(
            onClick = { vm.remove(id) },
            modifier = Modifier.automationId("rowRemove-$id"),
            content = ComposableSingletons_SellScreenKt.removeTicketIconLambda,
        )
    }
}

/**
 * The sheet that attaches a customer to the sale: a search over the members (rows through
 * [CustomerSheetItem], with the rename button for cashiers allowed to rename), a name and phone
 * form that registers a new customer and attaches it, and, when one is attached, a button that
 * takes them off the sale. Each action that changes the sale's customer closes the sheet.
 */
@Composable
internal fun AttachCustomerSheet(
    vm: SellViewModel,
    current: ServiceCartState,
    customers: List<Customer>,
    onClose: () -> Unit,
) {
    var search by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    val canEditName = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { canEditName.value = vm.canEditMemberName() }
    val renaming = remember { mutableStateOf<Customer?>(null) }

    Column(
        Modifier.fillMaxWidth().imePadding().padding(horizontal = 16.dp).padding(bottom = 24.dp),
    ) {
        Text(
            text = stringResource(R.string.svc_customer_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = search,
            onValueChange = { search = it; vm.searchCustomers(it) },
            label = ComposableSingletons_SellScreenKt.searchCustomerTextLambda,
            leadingIcon = ComposableSingletons_SellScreenKt.searchIconLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).automationId("customerSearch"),
        )
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
            val row = CustomerSheetItem(customers, vm, onClose, canEditName, renaming)
            items(
                count = customers.size,
                key = CustomerSheetKeyAt({ (it as Customer).customerId.toString() }, customers).let { keyAt -> { i: Int -> keyAt(i) ?: i } },
                contentType = CustomerSheetContentTypeAt(CustomerSheetNullKey, customers),
            ) { index -> row(this, index) }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = ComposableSingletons_SellScreenKt.customerNameTextLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().automationId("customerName"),
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = ComposableSingletons_SellScreenKt.customerPhoneTextLambda,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().automationId("customerPhone"),
        )
        Spacer(Modifier.height(10.dp))
        // A name is needed; the phone may stay empty.
        Button(
            onClick = {
                vm.quickAddCustomer(name, phone)
                onClose()
            },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnAddAttachCustomer"),
            content = ComposableSingletons_SellScreenKt.addAttachTextLambda,
        )
        if (current.hasCustomer) {
            OutlinedButton(
                onClick = {
                    vm.detachCustomer()
                    onClose()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).automationId("btnRemoveCustomer"),
                content = ComposableSingletons_SellScreenKt.removeCustomerTextLambda,
            )
        }
    }

    renaming.value?.let { target ->
        MemberNameDialog(
            member = target,
            onSave = { newName -> vm.renameMember(target.customerId, newName) },
            onSaved = { renaming.value = null },
            onDismiss = { renaming.value = null },
        )
    }
}
