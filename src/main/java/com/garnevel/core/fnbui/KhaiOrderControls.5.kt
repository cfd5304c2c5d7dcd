package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.posui.DiagnosticText
import java.util.UUID

// Content of the swap picker dialog: search field, loading bar, error or
// message text, and one button per swap other than the excluded product.
@Composable
private fun khaiSwapPickerContent(
    text: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    message: MutableState<String>,
    swaps: MutableState<List<KhaiSwap>>,
    excludedId: UUID,
    onSelect: (
        com.garnevel.core.model.KhaiSwap,
    ) -> Unit,
) {
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            text.value =
                it
        },
        label = {
            Text(
                "Tìm món thay thế",
            )
        },
        modifier = Modifier.fillMaxWidth(),
    )
    if (loading.value) {
        LinearProgressIndicator(
            modifier =
                Modifier.fillMaxWidth(),
        )
    }
    // An error takes precedence over a plain message, and the message is still passed along with
    // it. A blank message with no error shows nothing.
    if (error.value != null) {
        DiagnosticText(
            message.value,
            error =
                error.value,
            color = MaterialTheme.colorScheme.error,
        )
    } else if (message.value.isNotBlank()) {
        Text(text = message.value, color = MaterialTheme.colorScheme.error)
    }
    // The product in excludedId is never offered as a swap for itself. Buttons stay visible but
    // disabled while loading, so nothing can be picked mid-search.
    swaps.value.filter { it.productId != excludedId }.forEach { swap ->
        OutlinedButton(
            onClick = { onSelect(swap) },
            enabled = !loading.value,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
        ) {
            Text(text = "${swap.name} - ${khaiMoney(swap.price)}")
        }
    }
}

@Composable
fun KhaiTabletDialog(
    close: () -> Unit,
    content: @Composable (
        ColumnScope.() -> Unit
    ),
) {
    // usePlatformDefaultWidth = false drops the platform's default width cap, so the body sets its
    // own width. Dismissing by back or an outside tap calls close.
    Dialog(
        onDismissRequest = close,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        tabletDialogBody(close, content)
    }
}
