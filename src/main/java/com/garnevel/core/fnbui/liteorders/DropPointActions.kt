package com.garnevel.core.fnbui.liteorders

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.R
import com.garnevel.core.model.OrderRequest

/** Intent for viewing the drop point in any navigation app. */
fun DropPoint.mapsIntent(packageManager: PackageManager, title: String): Intent {
    val geo = Intent(Intent.ACTION_VIEW, Uri.parse(geoUrl))
    // Checks the bare geo intent, because a chooser always resolves and could not tell whether a
    // map app exists.
    val intent = if (geo.resolveActivity(packageManager) != null) {
        Intent.createChooser(geo, title)
    } else {
        // No map app installed — open the web version instead.
        Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
    }
    // LocalContext need not be an Activity, and starting an activity from another context needs a
    // new task.
    return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/** "Share location" opens the system share sheet with the formatted order
 *  context and Maps link. */
fun DropPoint.shareIntent(title: String): Intent =
    Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, shareText)
        .let { Intent.createChooser(it, title) }
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * "Open in Maps" / "Share location" actions for an order's drop point.
 * Renders nothing when the order has no plottable drop point.
 */
@Composable
fun DropPointActions(order: OrderRequest) {
    // Returns before any remember or button, so a pickup order, or one with missing or
    // out-of-range coordinates, shows no row.
    val point = DropPoint.from(order) ?: return

    val context = LocalContext.current
    val openMapsTitle = stringResource(R.string.oot_open_maps)
    val shareLocationTitle = stringResource(R.string.lao_share_location)

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rebuilt whenever the context, point or title changes.
        val openMaps = remember(context, point, openMapsTitle) {
            {
                try {
                    // The web fallback can still fail when no browser is installed, and the tap is
                    // then ignored.
                    context.startActivity(point.mapsIntent(context.packageManager, openMapsTitle))
                } catch (_: ActivityNotFoundException) {
                    // Nothing can open the location links — nothing to do.
                }
            }
        }
        OutlinedButton(onClick = openMaps) { Text(openMapsTitle) }

        val shareLocation = remember(context, point, shareLocationTitle) {
            {
                try {
                    context.startActivity(point.shareIntent(shareLocationTitle))
                } catch (_: ActivityNotFoundException) {
                    // No app can receive a plain-text share — nothing to do.
                }
            }
        }
        OutlinedButton(onClick = shareLocation) { Text(shareLocationTitle) }
    }
}
