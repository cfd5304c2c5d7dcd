/*
 * Renders a picker that lists service providers as chips, plus two helpers that move a cart line's
 * quantity up or down by one through the view model. Which chip shows as selected depends on the
 * request. For a line change it is that line's provider; for adding a service it is the cart's
 * last provider. Tapping any chip passes that employee to the view model's pickProvider.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R
import java.math.BigDecimal
import java.util.UUID

/**
 * No lower bound is applied here: a quantity of 1 yields 0 and 0.5 yields -0.5, and setQuantity
 * receives that value as it is.
 */
private fun ticketLineDecrement(model: SellViewModel, uuid: UUID, item: LineItem) {
    val quantity = item.quantity
    val one = BigDecimal.ONE
    val decremented = quantity.subtract(one)
    model.setQuantity(uuid, decremented)
}

/**
 * BigDecimal addition keeps the larger scale, so 2.50 becomes 3.50 rather than 3.5.
 */
private fun ticketLineIncrement(model: SellViewModel, uuid: UUID, item: LineItem) {
    val quantity = item.quantity
    val one = BigDecimal.ONE
    val incremented = quantity.add(one)
    model.setQuantity(uuid, incremented)
}

@Composable
private fun ProviderPicker(state: SellUiState, request: ProviderRequest, model: SellViewModel) {
    // A null id leaves every chip unselected. That happens when no cart line matches the request's
    // lineId or the line has no provider. The sort below gives the current provider key 0 and
    // everyone else key 1. Because sortedWith is stable, the other providers keep their snapshot
    // order.
    val currentProviderId: UUID? = when (request) {
        is ProviderRequest.ChangeLine -> {
            val item = state.cart.lines.firstOrNull { it.lineItemId == request.lineId }
            item?.serviceProviderId
        }
        is ProviderRequest.AddService -> state.cart.lastProviderId
    }
    // The currently selected provider is listed first.
    val providers = state.snapshot.providers.sortedWith(
        compareBy({ if (it.employeeId != currentProviderId) 1 else 0 })
    )
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .padding(bottom = 24.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.svc_provider_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        // Only adding a service shows the product name under the title. Changing an existing line
        // shows the title alone.
        if (request is ProviderRequest.AddService) {
            Text(
                request.item.product.name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(Modifier.height(12.dp))
        // With no providers the error text is shown and the FlowRow below renders no chips.
        if (providers.isEmpty()) {
            Text(
                stringResource(R.string.svc_provider_none),
                color = MaterialTheme.colorScheme.error
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            for (employee in providers) {
                // Every chip calls pickProvider, including the chip that is already selected. Its
                // automation id is the prefix followed by the employee's UUID.
                FilterChip(
                    selected = employee.employeeId == currentProviderId,
                    onClick = { model.pickProvider(employee) },
                    label = {
                        Text(
                            employee.name,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(vertical = 10.dp)
                        )
                    },
                    modifier = Modifier
                        .heightIn(min = 52.dp)
                        .automationId("providerChip-" + employee.employeeId)
                )
            }
        }
    }
}
