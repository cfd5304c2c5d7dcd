/*
 * Lets the cashier pick, quick-add or detach the customer on the current sale, and rename a listed
 * member. Typed text lives in remembered local state, while search results and cart status come in
 * through SellUiState and every change is sent to SellViewModel. Each action that changes the
 * sale's customer (attach, quick add, detach) calls the model first and only then onDone. Whether
 * Edit buttons appear is asked of the model once, and the rename dialog is driven by the editing
 * state.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.Customer
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.MemberNameDialog
import com.garnevel.service.lite.R

// Customer sheet of the sell screen: search results, quick-add form, detach button
// and the member-name dialog for the customer being edited.
@Composable
private fun CustomerSheet(
    state: SellUiState,
    model: SellViewModel,
    onDone: () -> Unit,
) {
    // These remembered values start empty each time the sheet enters composition. The search text
    // is both kept here and pushed to the model on every keystroke.
    var customerSearch by remember { mutableStateOf("") }
    var quickAddName by remember { mutableStateOf("") }
    var quickAddPhone by remember { mutableStateOf("") }
    // Whether the per-row Edit button shows.
    var canEditName by remember { mutableStateOf(false) }
    // The Unit key makes this run once while the sheet stays composed. Until it finishes,
    // canEditName stays false and no Edit buttons are shown.
    LaunchedEffect(Unit) { canEditName = model.canEditMemberName() }
    // The customer currently open in the rename dialog (null = none).
    var editing by remember { mutableStateOf<Customer?>(null) }

    // imePadding pushes the content up by the keyboard's height so the quick-add fields stay
    // visible while typing.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.svc_customer_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = customerSearch,
            onValueChange = { customerSearch = it; model.setCustomerSearch(it) },
            label = { Text(stringResource(R.string.svc_customer_search)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).automationId("customerSearch"),
        )
        // The list is capped at 220dp and scrolls past that, so the quick-add form below stays on
        // screen however many results come back.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
            // Keys must be unique within a LazyColumn, so each customerId may appear only once in
            // customerResults. Each row shows the display name, followed by two spaces and
            // phoneE164 when that is not null.
            items(state.customerResults, key = { it.customerId.toString() }) { c ->
                Text(
                    text = c.displayName + (c.phoneE164?.let { "  $it" } ?: ""),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The customer is attached before onDone runs, so the model
                                // already holds the choice when the caller reacts.
                                model.attachCustomer(c)
                                onDone()
                            }
                            .padding(vertical = 14.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Edit button, shown only when the member name may be edited.
                if (canEditName) {
                    // Stores this row's customer, which makes the dialog at the end of the sheet
                    // open for it.
                    TextButton(onClick = { editing = c }) { Text(stringResource(R.string.svc_customer_edit)) }
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.svc_customer_quick_add),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = quickAddName,
            onValueChange = { quickAddName = it },
            label = { Text(stringResource(R.string.lbl_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().automationId("quickAddName"),
        )
        OutlinedTextField(
            value = quickAddPhone,
            onValueChange = { quickAddPhone = it },
            label = { Text(stringResource(R.string.lbl_phone)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().automationId("quickAddPhone"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Enabled only when both fields hold non-blank text; a name or phone of only spaces keeps
        // it disabled. The raw text is passed to the model as typed.
        Button(
            onClick = { model.quickAdd(quickAddName, quickAddPhone); onDone() },
            modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnQuickAdd"),
            enabled = quickAddName.isNotBlank() && quickAddPhone.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
        ) { Text(stringResource(R.string.svc_customer_quick_add)) }
        // Detach is offered only when the cart already has a customer attached.
        if (state.cart.hasCustomer) {
            TextButton(onClick = {
                model.detachCustomer()
                onDone()
            }, modifier = Modifier.automationId("btnCustomerDetach")) {
                Text(stringResource(R.string.svc_customer_detach))
            }
        }
    }

    // The dialog sits outside the Column so it is not laid out with the sheet. onSave renames by
    // the id captured when Edit was tapped and does not clear editing; only dismiss or disconnect
    // set it back to null to close the dialog.
    editing?.let { target ->
        MemberNameDialog(
            customer = target,
            onSave = { name -> model.renameMember(target.customerId, name) },
            onDismiss = { editing = null },
            onDisconnect = { editing = null },
        )
    }
}
