package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.automationId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ORDER_TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

/** Dialog showing the selected online order; shows nothing while no order is selected. */
@Composable
fun OnlineOrderDialog(
 model: OnlineOrdersViewModel,
 cashier: String,
 onDismiss: () -> Unit,
 onPrint: ((com.garnevel.core.model.OrderRequest) -> Unit)? = null,
) {
 val state by model.state.collectAsStateWithLifecycle()
 // Composes nothing until an order is selected, so clearing the selection closes the dialog.
 val selected = state.selected ?: return

 // Clears the selection before notifying the caller, so the dialog closes even if onDismiss does
 // nothing; remembered so recompositions reuse one callback.
 val dismiss = remember(model, onDismiss) {
  {
    model.clearSelection()
    onDismiss()
  }
 }

 // Platform default width is off so the 960dp cap and 92% width below apply instead.
 Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
  Surface(
   modifier = Modifier.widthIn(max = 960.dp).fillMaxWidth(0.92f)
    .heightIn(max = 760.dp).padding(vertical = 24.dp)
    .automationId("onlineDetail"),
   shape = RoundedCornerShape(24.dp),
   color = MaterialTheme.colorScheme.surface,
  ) {
   // Without an explicit print callback, fall back to the view model's print when printing is available.
   val printAction = onPrint ?: if (model.canPrint) {
    // Remembered so recompositions pass the same function reference.
    remember(model) { model::print }
   } else null
   OnlineOrderTwoPane(selected, state, model, cashier, dismiss, printAction)
  }
 }
}
