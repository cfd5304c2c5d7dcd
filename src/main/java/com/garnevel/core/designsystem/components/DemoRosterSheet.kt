/*
 * Draws the demo sign-in pieces: a two-line text button, and a modal bottom sheet that lists demo
 * staff with their roles. Tapping a row passes that row's PIN to the caller. The sheet turns each
 * DemoRole into a string resource through a private label function. It falls back to placeholder
 * text for blank names, empty role lists and an empty roster. Test tags on the button and on each
 * row, by list position, let UI tests find them.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.R
import com.garnevel.core.model.DemoRole
import com.garnevel.core.model.DemoRosterRow

/** The lowkey demo entry: "Sign in" with the demo subtitle under it. */
@Composable
internal fun DemoSignInButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The "demoSignIn" tag sits on the button itself, so a test click reaches onClick.
    TextButton(onClick = onClick, modifier = modifier.testTag("demoSignIn")) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.demo_sign_in), style = MaterialTheme.typography.labelLarge)
            Text(
                stringResource(R.string.demo_sign_in_subtitle),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The demo staff roster as a bottom sheet: one row per person with their roles; tapping a row
 * hands that person's PIN to [onPick]. [note] is shown above the list when given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DemoRosterSheet(
    rows: List<DemoRosterRow>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    note: String? = null,
) {
    // The sheet does not close itself when a row is picked; the row only calls onPick. Closing is
    // left to the caller, through whatever state drives onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.demo_sign_in), style = MaterialTheme.typography.titleMedium)
                Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.tertiaryContainer) {
                    Text(
                        stringResource(R.string.demo_badge),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                }
            }
            note?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The empty message is drawn above the LazyColumn, which then has no items.
            if (rows.isEmpty()) {
                Text(stringResource(R.string.demo_roster_empty), style = MaterialTheme.typography.bodyMedium)
            }
            LazyColumn {
                // The tag follows list position, not the person: "demoRosterRow-0" is always the
                // first row, so tags move when the order of rows changes.
                itemsIndexed(rows) { index, row ->
                    val roles = row.roles.map { stringResource(it.label()) }
                    ListItem(
                        headlineContent = { Text(row.name.ifBlank { stringResource(R.string.demo_unnamed_employee) }) },
                        supportingContent = {
                            Text(roles.joinToString(" · ").ifEmpty { stringResource(R.string.demo_roster_no_roles) })
                        },
                        modifier = Modifier.clickable { onPick(row.pin) }.testTag("demoRosterRow-$index"),
                    )
                }
            }
        }
    }
}

/**
 * Used as an expression over every DemoRole with no else branch, so a new role fails to compile
 * here until it gets a label.
 */
private fun DemoRole.label(): Int = when (this) {
    DemoRole.Supervisor -> R.string.demo_role_supervisor
    DemoRole.Cashier -> R.string.demo_role_cashier
    DemoRole.Waiter -> R.string.demo_role_waiter
    DemoRole.Pharmacist -> R.string.demo_role_pharmacist
    DemoRole.Technician -> R.string.demo_role_technician
    DemoRole.ServiceProvider -> R.string.demo_role_service_provider
}
