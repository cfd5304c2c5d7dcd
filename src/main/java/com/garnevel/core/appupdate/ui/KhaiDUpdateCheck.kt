/*
 * Builds a remembered callback that launches one refresh on the composition's scope and routes the
 * result: Optional calls the caller's handler, UpToDate and null each show a short toast, and
 * Required does nothing. The callback is rebuilt only when its keys change.
 */
package com.garnevel.core.appupdate.ui

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateStatus
import kotlinx.coroutines.launch

/**
 * Returns a callback that starts one update check.
 *
 * An Optional update invokes [onUpdateAvailable]; an up-to-date or failed
 * check shows a toast. A Required update is not reported here.
 */
@Composable
fun rememberKhaiDUpdateCheck(
    controller: UpdateController,
    onUpdateAvailable: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The handler is read through updated state, so a new lambda passed on recomposition is used
    // without rebuilding the callback below.
    val currentOnUpdateAvailable by rememberUpdatedState(onUpdateAvailable)
    // Keys cover every captured value except the handler, which is already kept current by the
    // state above.
    return remember(controller, context, scope) {
        {
            // The launch runs in the composition's scope, so a check still running is cancelled
            // when this composable leaves composition.
            scope.launch {
                when (val status = controller.refreshSafely()) {
                    is UpdateStatus.Optional -> {
                        currentOnUpdateAvailable()
                    }

                    is UpdateStatus.Required -> {
                        // Required updates are not reported here.
                    }

                    is UpdateStatus.UpToDate -> {
                        Toast.makeText(
                            context,
                            R.string.appupdate_up_to_date,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }

                    // A null status gets the check-failed message.
                    null -> {
                        Toast.makeText(
                            context,
                            R.string.appupdate_check_failed,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }
    }
}
