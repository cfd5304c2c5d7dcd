/*
 * Draws one customer row in a lazy list. The row looks up its customer by index, so the index must
 * lie within items. Tapping the row attaches that customer and calls onDone. An edit button
 * appears only while canEditName is true, and pressing it puts the customer into the shared
 * renaming state.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnevel.core.model.Customer
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.MemberEditIconButton

class CustomerSheetItem(
    private val items: List<Customer>,
    private val vm: SellViewModel,
    private val onDone: () -> Unit,
    private val canEditName: MutableState<Boolean>,
    private val renaming: MutableState<Customer?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        // The remembered handler is rebuilt only when the view model, customer or callback
        // changes.
        val onResult = remember(vm, c, onDone) { AttachCustomerAction(vm, c, onDone) }
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onResult).padding(vertical = 12.dp)
                .automationId("customerResult-${c.customerId}"),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 gives the name all spare width, so the telephone and edit button sit at the
            // row's end.
            Text(c.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(c.telephone, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (canEditName.value) {
                // Keyed only on the customer, so the renaming state captured at first composition
                // is kept.
                MemberEditIconButton(c, onClick = remember(c) { StartRenamingAction(c, renaming) })
            }
        }
        HorizontalDivider()
    }
}
