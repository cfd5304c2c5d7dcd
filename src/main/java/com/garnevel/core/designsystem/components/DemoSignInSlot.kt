package com.garnevel.core.designsystem.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garnevel.core.model.DemoRosterRow
import kotlinx.coroutines.launch

/**
 * A demo-only sign-in slot: a lowkey "Sign in" button that loads the staff
 * roster and opens a [DemoRosterSheet] for a one-tap PIN pick. Owns the
 * roster/open state so any screen embeds it in one line; renders nothing when
 * [roster] is null.
 *
 * @param roster Loads the roster rows; null hides the slot.
 * @param onDigit Receives the picked PIN one character at a time (e.g. "5").
 * @param onClear Called before the digits are injected.
 */
@Composable
fun DemoSignInSlot(
    roster: (suspend () -> List<DemoRosterRow>)?,
    onDigit: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    note: String? = null,
) {
    // Returning here skips the remembered state, so hiding the slot discards any open sheet.
    if (roster == null) return
    val scope = rememberCoroutineScope()
    // Doubles as the sheet's open flag: null keeps it closed, and a loaded list opens it.
    var rows by remember { mutableStateOf<List<DemoRosterRow>?>(null) }
    // The load runs in the composition's scope, so it is cancelled if the slot leaves the screen.
    DemoSignInButton(
        onClick = { scope.launch { rows = roster() } },
        modifier = modifier,
    )
    // A pick closes the sheet, then calls onClear so the chosen PIN replaces earlier input rather
    // than appending to it.
    rows?.let { list ->
        DemoRosterSheet(
            rows = list,
            onPick = { pin ->
                rows = null
                onClear()
                for (ch in pin) onDigit(ch.toString())
            },
            onDismiss = { rows = null },
            note = note,
        )
    }
}
