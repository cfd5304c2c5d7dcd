/*
 * Compose pieces for a sell screen: one cart ticket line, a dialog for picking a service provider,
 * the top bar, and the empty-cart placeholder. Each piece reads from SellUiState, CartState or
 * LineItem and passes every tap to a SellViewModel call, so the view model owns the cart and the
 * UI only recomposes from what it exposes. The only local state is the radio selection inside the
 * provider dialog. That dialog returns its choice through onConfirm, and the caller decides when
 * it closes. Every interactive element gets an automationId, and tags inside a ticket line end
 * with that line's id so they stay unique.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R
import java.math.BigDecimal
import java.util.UUID

// One cart line: description, price and remove button, then provider and
// session chips for service lines or quantity steppers for the rest.
@Composable
private fun TicketLine(
    item: LineItem,
    state: SellUiState,
    model: SellViewModel,
    onEdit: () -> Unit,
) {
    // The line item id is used for every view model call and every automation tag below, so all
    // actions on this row go to this line only.
    val id = item.lineItemId
    // Whether the line is a service comes from the cart, not from the item. It chooses between the
    // provider and session chips and the quantity steppers.
    val isService = state.cart.isService(id)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .automationId("ticketLine-$id"),
    ) {
        // Tapping the description or price row calls onEdit. The remove button sits in the same
        // row but handles its own click.
        Row(
            modifier = Modifier.clickable(onClick = onEdit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The suffix uses compareTo because it ignores scale: 1.00 counts as one and gets no
            // suffix, where equals would treat it as different. For 2.50, stripTrailingZeros gives
            // 2.5, so the label ends in "  x2.5". toPlainString keeps 100 as "100" instead of
            // "1E+2".
            Text(
                (item.description ?: "") + if (item.quantity.compareTo(BigDecimal.ONE) != 0) "  x${item.quantity.stripTrailingZeros().toPlainString()}" else "",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            MoneyText(item.subTotalAfterTax, style = MaterialTheme.typography.titleMedium)
            // Removal goes straight to the view model with no confirmation step.
            IconButton(onClick = { model.remove(id) }, modifier = Modifier.automationId("lineRemove-$id")) {
                Icon(RxIcons.Delete, stringResource(R.string.common_delete))
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isService) {
                AssistChip(
                    onClick = { model.changeProvider(id) },
                    label = {
                        Text(
                            text = item.serviceProviderName?.let {
                                // If no provider name is set, the chip asks the user to pick one.
                                // Otherwise it shows the provider name in the by-string.
                                stringResource(R.string.svc_ticket_by, it)
                            } ?: stringResource(R.string.svc_ticket_pick_provider),
                            color = if (item.serviceProviderId == null) {
                                // The error colour depends on serviceProviderId, not on the name,
                                // so a line with no provider id is marked even if a name is
                                // present.
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                    },
                    modifier = Modifier.automationId("lineProvider-$id"),
                )
                // A line already linked to a package balance offers only release. The use-session
                // chip appears only when no balance is attached.
                if (item.servicePackageBalanceId != null) {
                    AssistChip(
                        onClick = { model.releaseSession(id) },
                        label = {
                            Text(stringResource(R.string.svc_ticket_release_session))
                        },
                        modifier = Modifier.automationId("lineReleaseSession-$id"),
                        trailingIcon = {
                            Icon(RxIcons.Close, contentDescription = null)
                        },
                    )
                } else {
                    // Only the first eligible balance for this line is offered. If the map has no
                    // entry or the list is empty, no session chip is shown.
                    val bal = state.eligible[id]?.firstOrNull()
                    if (bal != null) {
                        AssistChip(
                            onClick = { model.useSession(id, bal) },
                            label = {
                                Text(stringResource(R.string.svc_ticket_use_session, bal.remainingSessions))
                            },
                            modifier = Modifier.automationId("lineUseSession-$id"),
                        )
                    }
                }
            } else {
                // Non-service lines get minus and plus buttons around the quantity. decrementLine
                // and incrementLine receive the current item, so the new quantity is worked out
                // from it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { decrementLine(model, id, item) }, modifier = Modifier.automationId("lineMinus-$id")) {
                        Icon(RxIcons.RemoveCircleOutline, stringResource(R.string.sell_qty_decrement))
                    }
                    // Same formatting as the title suffix, so a quantity of 3.000 shows as "3".
                    Text(item.quantity.stripTrailingZeros().toPlainString(), style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = { incrementLine(model, id, item) }, modifier = Modifier.automationId("linePlus-$id")) {
                        Icon(RxIcons.AddCircleOutline, stringResource(R.string.sell_qty_increment))
                    }
                }
            }
        }
    }
}

/**
 * A modal list of providers with radio buttons. When a customer is given, each row may show when
 * that provider last served them. Confirm passes the selected provider id to onConfirm, and Cancel
 * or an outside tap calls onDismiss.
 */
@Composable
private fun ProviderPickerDialog(
    serviceName: String,
    providers: List<ProviderOption>,
    currentProviderId: UUID?,
    customerId: UUID?,
    model: SellViewModel,
    onConfirm: (UUID) -> Unit,
    onDismiss: () -> Unit,
) {
    // The default choice is recomputed only when the providers, the current provider or the
    // customer change. It is not recomputed on every recomposition.
    val preselected = remember(providers, currentProviderId, customerId) { preselectProvider(providers, currentProviderId, customerId) }
    // The selection starts from the preselected value on first composition and after that changes
    // only through taps. If it is still null, Confirm does nothing and the dialog stays open.
    var selected by remember { mutableStateOf(preselected) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(serviceName, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.automationId("providerDialog"),
        text = {
            Column {
                Text(stringResource(R.string.svc_provider_title), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // With no providers, a message replaces the list and Confirm is disabled.
                if (providers.isEmpty()) {
                    Text(stringResource(R.string.svc_provider_no_providers))
                } else {
                    // weight with fill false lets the list shrink to fit its rows but never take
                    // more than the space left. A long list scrolls while the heading and buttons
                    // stay in view.
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        // Rows are keyed by provider id, so each row keeps its identity if the
                        // list is reordered.
                        items(providers, key = { it.id.toString() }) { p ->
                            val since = model.stylistLastServedRelative(customerId, p.id)
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { selected = p.id }
                                        .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The whole row and the radio button both set the same selection,
                                // so either can be tapped.
                                RadioButton(
                                    selected = selected == p.id,
                                    onClick = { selected = p.id },
                                    modifier = Modifier.automationId("provider-${p.id}"),
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The last-served line appears only when the view model
                                    // returns a value for this customer and provider.
                                    if (since != null) {
                                        Text(
                                            stringResource(R.string.cust_stylist_last_served, since),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = providers.isNotEmpty(),
                onClick = { selected?.let(onConfirm) },
                modifier = Modifier.automationId("providerPickConfirm"),
            ) { Text(stringResource(R.string.common_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.automationId("providerPickCancel")) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * A header row with the customer chip on the left and the clear and hold actions on the right.
 * Clear and hold are disabled when the cart is empty.
 */
@Composable
private fun SellTopBar(
    model: SellViewModel,
    cart: CartState,
    empty: Boolean,
) {
    Row(
        modifier = Modifier.padding(Spacing.None).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip shows the cart's customer label, or a no-customer text when none is set.
        // Tapping it asks the view model to choose a customer.
        TextButton(onClick = { model.chooseCustomer() }, modifier = Modifier.automationId("customerHeaderChip")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(RxIcons.Person, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(cart.customerLabel ?: stringResource(R.string.sell_no_customer), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The weighted spacer takes the remaining width, which pushes clear and hold to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        TextButton(
            enabled = !empty,
            onClick = { model.clearAll() },
            modifier = Modifier.automationId("clearLink"),
        ) { Text(stringResource(R.string.sell_clear), style = MaterialTheme.typography.labelMedium) }
        // Hold does not call a method. It sets the view model's heldNoteOpen flag directly.
        IconButton(enabled = !empty, onClick = { model.heldNoteOpen = true }, modifier = Modifier.automationId("holdBtn")) {
            Icon(RxIcons.Hold, contentDescription = null)
        }
    }
}

/**
 * Shown in place of the ticket when the cart has no lines. It is a centred icon, a message and a
 * hint, plus a button that opens the menu.
 */
@Composable
private fun EmptyState(model: SellViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(RxIcons.AddShoppingCart, contentDescription = null, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.sell_cart_empty), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.sell_empty_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // This button is the empty state's only action and leads to openMenu on the view model.
        Button(onClick = { model.openMenu() }, modifier = Modifier.automationId("viewServicesNested")) {
            Text(stringResource(R.string.sell_view_services))
        }
    }
}
