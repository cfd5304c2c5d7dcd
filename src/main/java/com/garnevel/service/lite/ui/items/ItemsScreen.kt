/*
 * Shows a searchable list of products by reading two state flows from the view model and sending
 * edits back to it. Each keystroke in the search field goes to vm.onQuery, but the field displays
 * only what query emits, so the text makes a round trip through the view model. The list renders
 * whatever products holds, one row per entry. Collection follows the lifecycle, so updates pause
 * while the screen is not at least started.
 */
package com.garnevel.service.lite.ui.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R
import java.math.BigDecimal

@Composable
fun ItemsScreen(vm: ItemsViewModel, onBack: () -> Unit) {
    val products by vm.products.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = onBack, modifier = Modifier.automationId("btnItemsBack")) { Text("<") }
            Text(stringResource(R.string.items_title), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // The field shows the collected query rather than local state, so if onQuery left query
        // unchanged, typing would appear to do nothing.
        OutlinedTextField(value = query, onValueChange = vm::onQuery, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).automationId("itemsSearch"), label = { Text("Search") }, singleLine = true)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
            // Rows are keyed by product id so they keep their identity when the list changes; two
            // entries with the same id would make LazyColumn throw, since keys must be unique.
            items(products, key = { it.productId.toString() }) { p ->
                ItemRow(p.productId.toString(), p.name, p.selling)
            }
        }
    }
}

/** One product of the list: its name and selling price, tagged with the product id. */
@Composable
private fun ItemRow(id: String, name: String, price: BigDecimal) {
    // The row's automation tag is "itemRow-" plus the id string, so product 42 gets itemRow-42.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp).automationId("itemRow-$id"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name all the remaining width, which pins the price to the right
        // edge.
        Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        MoneyText(price, style = MaterialTheme.typography.bodyLarge)
    }
    // A divider follows every row, including the last one.
    HorizontalDivider()
}
