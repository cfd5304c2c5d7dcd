package com.garnevel.core.fnbui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.posui.LocalDiagnosticPresenter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// KhaiSwapPicker keeps the search query, the rows, the loading flag and the error state,
// and runs the swap search as a side effect whenever the query changes.
// KhaiSwapPickerContent is declared elsewhere in this file.
@Composable
private fun KhaiSwapPicker(
    store: UUID,
    product: UUID,
    client: KhaiCounterClient?,
    search: suspend (String) -> List<KhaiSwap>,
    pick: (KhaiSwap) -> Unit,
    close: () -> Unit,
) {
    val query = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf(emptyList<KhaiSwap>()) }
    val presentsDiagnostics = LocalDiagnosticPresenter.current != null
    val error = remember { mutableStateOf("") }
    val errorCause = remember { mutableStateOf<Throwable?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    LaunchedEffect(query.value) {
        isLoading.value = true
        error.value = ""
        errorCause.value = null
        try {
            // A blank query lists the client's swaps; otherwise the search is debounced.
            rows.value =
                if (query.value.isBlank()) client?.swaps(store, product).orEmpty()
                else {
                    // Typing again within 250 ms cancels this run, so search only runs once the
                    // query settles.
                    delay(250)
                    search(query.value)
                }
        } catch (unexpected: CancellationException) {
            // Rethrown so a newer query can cancel this run, including during the debounce delay;
            // otherwise the cancellation would be caught below and shown as an error.
            throw unexpected
        } catch (unexpected: Exception) {
            error.value = unexpected.message.orEmpty()
            // The throwable is kept only when a diagnostic presenter exists to show it.
            errorCause.value = if (presentsDiagnostics) unexpected else null
            // Cleared so the error is not shown beside results from an earlier query.
            rows.value = emptyList()
        } finally {
            isLoading.value = false
        }
    }
    KhaiTabletDialog(close) {
        KhaiSwapPickerContent(
            query = query,
            isLoading = isLoading,
            errorCause = errorCause,
            error = error,
            rows = rows,
            product = product,
            pick = pick,
            context = this,
        )
    }
}
