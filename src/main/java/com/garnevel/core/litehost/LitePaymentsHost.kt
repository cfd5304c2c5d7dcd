package com.garnevel.core.litehost

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.garnevel.core.liteonline.LiteOnlineColors
import com.garnevel.core.liteonline.R
import com.garnevel.core.liteonline.payments.HttpPaymentsClient
import com.garnevel.core.liteonline.payments.PaymentsPage
import com.garnevel.core.liteonline.payments.PaymentsView
import com.garnevel.core.liteonline.payments.LitePaymentsScreen
import com.garnevel.core.liteonline.payments.paymentsSummaryText
import com.garnevel.core.liteonline.payments.ridersSummaryText
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.provisioning.DeviceCredentials

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Settings rows for payment health and, when [onRiders] is given, rider settlement.
 *
 * Returns no rows when [onPayments] is null. The device token is read from [credentials]
 * on every request rather than captured.
 */
@Composable
fun paymentsRows(
    credentials: () -> DeviceCredentials?,
    onPayments: (() -> Unit)?,
    onRiders: (() -> Unit)? = null,
): List<LiteSettingsExtraRow> {
    // Returning before any remembered state means that when onPayments switches from null to
    // non-null, the credentials and fetched data start fresh.
    if (onPayments == null) return emptyList()
    // Read once for the lifetime of this composition, so later credential changes do not change
    // the base URL used here. The token is still read live.
    val usable = remember { credentials() }
    // The live health summary, fetched best-effort; tapping the row drills into the screen.
    val data by produceState<PaymentsView?>(null, usable?.baseUrl) {
        // Without credentials nothing is fetched, so both rows keep their loading summaries.
        val c = usable ?: return@produceState
        value = withContext(Dispatchers.IO) {
            // Any failure gives null, which leaves the loading text in place. The token falls back
            // to an empty string once credentials are gone.
            runCatching { HttpPaymentsClient(c.baseUrl, { credentials()?.token.orEmpty() }).load() }.getOrNull()
        }
    }
    // Both rows share the single fetch. The riders row is dropped when onRiders is null.
    return listOfNotNull(
        LiteSettingsExtraRow(
            title = stringResource(R.string.lpy_title),
            subtitle = data?.let { paymentsSummaryText(it) } ?: stringResource(R.string.lpy_row_loading),
            testTag = "settingsPayments",
            onClick = onPayments,
        ),
        onRiders?.let {
            LiteSettingsExtraRow(
                title = stringResource(R.string.lpy_riders_title),
                subtitle = data?.let { ridersSummaryText(it) } ?: stringResource(R.string.lpy_riders_row_loading),
                testTag = "settingsRiders",
                onClick = it,
            )
        },
    )
}

/** The payments drill-down screen. Closes itself right away when the device has no
 *  credentials. `riders` opens the rider-settlement page instead of payment health;
 *  `retail` switches the accent to the retail colours. */
@Composable
fun LitePaymentsRoute(
    credentials: () -> DeviceCredentials?,
    onClose: () -> Unit,
    riders: Boolean = false,
    retail: Boolean = false,
) {
    val usable = remember { credentials() }
    if (usable == null) {
        // Closing from an effect runs once after composition instead of during it.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // The client is rebuilt when baseUrl changes; the token is read fresh on each request.
    val client = remember(usable.baseUrl) {
        HttpPaymentsClient(usable.baseUrl, { credentials()?.token.orEmpty() })
    }
    LiteScaffold {
        LitePaymentsScreen(
            client, onClose,
            page = if (riders) PaymentsPage.Riders else PaymentsPage.Payments,
            accent = if (retail) LiteOnlineColors.retail else LiteOnlineColors.fnb,
            deviceName = usable.deviceName,
            scanner = `ComposableSingletons$LitePaymentsHostKt`.qrScannerPanel,
        )
    }
}
