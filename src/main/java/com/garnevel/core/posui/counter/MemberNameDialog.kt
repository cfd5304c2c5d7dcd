/*
 * Renders a dialog for renaming a member, plus the icon button that a caller can wire to open it.
 * The dialog keeps three pieces of Compose state: the text being edited, a saving flag and the
 * last failed reply. Save passes the trimmed text to onSave in a coroutine tied to the
 * composition. A Renamed reply goes on to onSaved, while any other reply or error shows an error
 * line under the field and leaves the dialog open. Static title, label, button and icon content
 * comes from MemberNameDialogSingletons.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.model.Customer
import com.garnevel.core.model.MemberNameReply
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * An edit longer than this is rejected whole rather than truncated, so pasting 101 characters
 * leaves the field as it was.
 */
private const val MEMBER_NAME_MAX = 100

/**
 * Edit a member's name; a blocked reply shows inline and keeps the dialog open.
 */
@Composable
fun MemberNameDialog(
    member: Customer,
    onSave: suspend (name: String) -> MemberNameReply,
    onSaved: (name: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on customerId, so opening the dialog for a different member resets the field to that
    // member's name; a new name for the same id does not reset it.
    var name by remember(member.customerId) { mutableStateOf(member.name) }
    var saving by remember { mutableStateOf(false) }
    // Holds the last reply other than Renamed; any accepted keystroke clears it, so the error line
    // disappears as soon as the user edits.
    var failure by remember { mutableStateOf<MemberNameReply?>(null) }
    val scope = rememberCoroutineScope()
    // Both saving and the Save button's enabled check use the trimmed text; for example, "  Ana "
    // against a stored "Ana" counts as unchanged, so Save stays disabled.
    val trimmed = name.trim()

    // Back presses and outside taps are ignored while saving, so the dialog cannot close while
    // onSave is still pending.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = MemberNameDialogSingletons.nameTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= MEMBER_NAME_MAX) { name = it; failure = null } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).automationId("customerEditName"),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    label = MemberNameDialogSingletons.nameLabel,
                    shape = RoundedCornerShape(14.dp),
                )
                Text(
                    text = stringResource(R.string.member_edit_name_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Renamed never lands here because it goes to onSaved instead; Failed and any
                // reply not matched below fall to the generic message.
                failure?.let { reply ->
                    val text = when (reply) {
                        MemberNameReply.NotAllowed -> R.string.member_edit_not_allowed
                        MemberNameReply.NotFound -> R.string.member_edit_not_found
                        MemberNameReply.NotSynced -> R.string.member_edit_not_synced
                        MemberNameReply.Offline -> R.string.member_edit_offline
                        else -> R.string.member_edit_failed
                    }
                    Text(
                        text = stringResource(text),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.automationId("customerEditNameError"),
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    saving = true
                    scope.launch {
                        // Cancellation is rethrown so that cancelling the scope, for example when
                        // the dialog leaves composition, ends the coroutine instead of being shown
                        // as a Failed error.
                        try {
                            val reply = onSave(trimmed)
                            // onSaved receives the trimmed name, not the raw field text.
                            if (reply == MemberNameReply.Renamed) onSaved(trimmed) else failure = reply
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (_: Exception) {
                            // Any other exception thrown by onSave is shown the same way as a
                            // Failed reply.
                            failure = MemberNameReply.Failed
                        } finally {
                            // Runs on every outcome, including cancellation, so Save, Cancel and
                            // dismissal become usable again.
                            saving = false
                        }
                    }
                },
                enabled = trimmed.isNotEmpty() && trimmed != member.name.trim() && !saving,
                modifier = Modifier.heightIn(min = 52.dp).automationId("btnSaveCustomerName"),
                shape = RoundedCornerShape(14.dp),
                content = MemberNameDialogSingletons.saveButton,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !saving,
                modifier = Modifier.heightIn(min = 52.dp),
                content = MemberNameDialogSingletons.cancelButton,
            )
        },
    )
}

/**
 * Fixes a 44dp touch target, and the automation id includes customerId so each member's edit
 * button can be told apart.
 */
@Composable
fun MemberEditIconButton(member: Customer, onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(44.dp).automationId("btnEditCustomerName-${member.customerId}"),
        content = MemberNameDialogSingletons.editIcon,
    )
}
