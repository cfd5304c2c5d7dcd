/*
 * Shows a settings button that opens a dialog explaining how to request account deletion by email.
 * One remembered flag controls the dialog: the button sets it, and both outside dismissal and the
 * back button clear it. From the dialog the user can open an email app with a prefilled subject,
 * or copy the support address to the clipboard.
 */
package com.garnevel.core.posui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

@Composable
fun AccountDeletionRequestCard() {
    // The composition's context is captured here so the click lambdas below can start the email
    // activity and look up the clipboard service.
    val context = LocalContext.current
    // Plain remember keeps the flag across recompositions but not across activity recreation, so a
    // rotation closes the dialog.
    var showDialog by remember { mutableStateOf(false) }

    TextButton(
        onClick = { showDialog = true },
        modifier = Modifier.automationId("settingsDeleteAccount"),
        content = `ComposableSingletons$AccountDeletionRequestCardKt`.deleteAccountButtonText,
    )

    if (showDialog) {
        // The address is declared once so the mailto link, the visible text and the copied clip
        // always use the same value.
        val supportEmail = "support@mail.example"
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val uri = Uri.parse("mailto:$supportEmail").buildUpon()
                            .appendQueryParameter("subject", "Khai-D Lite account deletion request")
                            .build()
                        runCatching {
                            // If no installed app handles ACTION_SENDTO for a mailto URI,
                            // startActivity throws; runCatching swallows that, so the tap does
                            // nothing and the dialog stays open.
                            context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                        }
                    },
                    modifier = Modifier.automationId("accountDeleteEmail"),
                    content = `ComposableSingletons$AccountDeletionRequestCardKt`.emailText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDialog = false },
                    content = `ComposableSingletons$AccountDeletionRequestCardKt`.backText,
                )
            },
            title = `ComposableSingletons$AccountDeletionRequestCardKt`.deleteAccountTitle,
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(stringResource(R.string.lite_account_delete_help))
                    // Showing the address as text, with the copy button below, still gives the
                    // user a way to reach support when no email app opens.
                    Text(supportEmail)
                    TextButton(
                        onClick = {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("Support email", supportEmail),
                            )
                        },
                        modifier = Modifier.automationId("accountDeleteCopyEmail"),
                        content = `ComposableSingletons$AccountDeletionRequestCardKt`.copyEmailText,
                    )
                }
            },
        )
    }
}
