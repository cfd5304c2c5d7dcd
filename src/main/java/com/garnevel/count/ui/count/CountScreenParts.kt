package com.garnevel.count.ui.count

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.theme.warnGround
import com.garnevel.count.domain.CountMode
import com.garnevel.count.ui.automationId
import com.garnevel.count.ui.held.formatShortDay

// Parts of the count screen kept apart from CountScreen.kt: the Compose compiler would make
// singletons of their fixed lambdas under the name the `ComposableSingletons$CountScreenKt`
// piece already holds.

/** Store, closing date, location and mode of the live count, with Finish and settings. */
@Composable
internal fun CountHeader(state: CountUiState, onFinish: () -> Unit, onOpenSettings: () -> Unit) {
    val session = state.session
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(state.storeName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (session != null) {
                    Text(
                        listOfNotNull(formatShortDay(session.closingDate), session.location, session.employeeName.ifBlank { null })
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.automationId("countSession"),
                    )
                }
            }
            if (session?.mode == CountMode.Early) {
                Surface(shape = RoundedCornerShape(50), color = warnGround, content = `ComposableSingletons$CountScreenKt`.earlyChipContent)
            }
            OutlinedButton(onClick = onOpenSettings, modifier = Modifier.automationId("settingsLink")) { Text("Settings") }
            Button(onClick = onFinish, enabled = session != null, modifier = Modifier.automationId("countFinish"), content = `ComposableSingletons$CountScreenKt`.finishButtonContent)
        }
    }
}

/** The stored session is gone (finished elsewhere or reset): nothing to count into. */
@Composable
internal fun NoCountOpen(onBackToPin: () -> Unit) {
    Text("No count is open on this device.", modifier = Modifier.padding(top = 16.dp))
    Button(onClick = onBackToPin, modifier = Modifier.automationId("countBackToPin")) { Text("Back") }
}

/**
 * Filters the counted list by name or code. While it has focus the wedge scanner pauses, so the
 * keys reach the field.
 */
@Composable
internal fun CountedFilterField(query: String, onChange: (String) -> Unit, onFocusChange: (Boolean) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        placeholder = { Text("Filter counted items") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { onFocusChange(it.isFocused) }
            .automationId("countedQuery"),
    )
}
