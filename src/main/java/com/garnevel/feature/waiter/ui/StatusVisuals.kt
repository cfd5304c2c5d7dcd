/*
 * Maps a table session status to a display color and to a localized floor-plan label through two
 * parallel when expressions over TableSessionStatus. statusColor is a plain function usable
 * outside composition, while statusLabel reads string resources and so must be called from a
 * composable. Both whens are expressions with no else branch, so a new status must be added to
 * both.
 */
package com.garnevel.feature.waiter.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.feature.waiter.R

/** Theme colors for a table state. */
fun statusColor(status: TableSessionStatus): Color = when (status) {
    // Color(Long) reads the literal as 0xAARRGGBB, so the leading FF keeps every swatch fully
    // opaque.
    TableSessionStatus.Available -> Color(0xFF2E7D32) // green
    TableSessionStatus.Seated -> Color(0xFF1565C0) // blue
    TableSessionStatus.Ordered -> Color(0xFFEF6C00) // deep orange
    TableSessionStatus.Served -> Color(0xFF6A1B9A) // purple
    TableSessionStatus.CheckRequested -> Color(0xFFF9A825) // yellow
    TableSessionStatus.Paid -> Color(0xFF616161) // gray
    TableSessionStatus.Cleaning -> Color(0xFFFB8C00) // orange
    TableSessionStatus.Reserved -> Color(0xFFAD1457) // pink
    TableSessionStatus.OutOfService -> Color(0xFFC62828) // red
}

/** Localized floor-plan label for a table state. */
@Composable
fun statusLabel(status: TableSessionStatus): String = stringResource(
    when (status) {
        // Only the resource id is chosen here; the single stringResource call then resolves it for
        // the current locale.
        TableSessionStatus.Available -> R.string.status_available
        TableSessionStatus.Seated -> R.string.status_seated
        TableSessionStatus.Ordered -> R.string.status_ordered
        TableSessionStatus.Served -> R.string.status_served
        TableSessionStatus.CheckRequested -> R.string.status_check_requested
        TableSessionStatus.Paid -> R.string.status_paid
        TableSessionStatus.Cleaning -> R.string.status_cleaning
        TableSessionStatus.Reserved -> R.string.status_reserved
        TableSessionStatus.OutOfService -> R.string.status_out_of_service
    },
)
