/*
 * Builds the till-lock prompt as a centered column: a bold title, an optional current-cashier
 * line, a wide lock button and a cancel text button. The button labels are private top-level
 * lambdas passed as content. Every element except the title carries an automation id so UI tests
 * can find it.
 */
package com.garnevel.core.posui.till

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

/**
 * The titleMedium style makes the main lock action read larger than a default button label.
 */
private val lockAndChangeCashierLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.till_lock_and_change_cashier),
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Uses the shared common cancel string, not a till-specific one.
 */
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
}

/**
 * Asks to lock the till: names the cashier on it now, then locks and hands the counter to the
 * next cashier ([onLock]) or goes back ([onCancel]). A blank [cashierName] leaves the name line
 * out.
 */
@Composable
fun LockTillScreen(
    cashierName: String,
    onLock: () -> Unit,
    onCancel: () -> Unit,
) {
    // spacedBy with CenterVertically keeps 16dp gaps between children and centers the whole group
    // vertically when the screen is taller than its content.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).automationId("lockTillScreen"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.till_lock_till),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // isNotBlank, unlike isNotEmpty, also hides the line for a name made only of spaces, such
        // as "   ".
        if (cashierName.isNotBlank()) {
            Text(
                text = stringResource(R.string.till_current_cashier, cashierName),
                modifier = Modifier.automationId("lockTillCashier"),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // widthIn comes before fillMaxWidth, so on a wide screen the button stops at 480dp, while
        // on a narrower one it fills the padded width.
        Button(
            onClick = onLock,
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().height(56.dp).automationId("btnLockTill"),
            content = lockAndChangeCashierLabel,
        )
        TextButton(
            onClick = onCancel,
            modifier = Modifier.automationId("btnLockTillCancel"),
            content = cancelLabel,
        )
    }
}
