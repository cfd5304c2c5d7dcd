/*
 * Provides the delivery settings row and the composable route that hosts the delivery screen.
 * LiteDeliveryRoute reads the credentials once and closes if there are none. Otherwise it builds
 * HTTP pricing and shop-location clients on the base URL and passes them, a back-office link
 * opener and the brand colors to LiteDeliveryScreen inside LiteScaffold. The clients' token
 * lambdas call credentials() again each time they run, so they see the token current at that
 * moment, while the base URL stays the one read first.
 */
package com.garnevel.core.litehost

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteonline.LiteOnlineColors
import com.garnevel.core.liteonline.delivery.HttpDeliveryPricingClient
import com.garnevel.core.liteonline.delivery.HttpShopLocationClient
import com.garnevel.core.liteonline.delivery.LiteDeliveryScreen
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.provisioning.BackOfficeLinkTarget
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.setupui.rememberBackOfficeOpener

/**
 * Settings row opening the delivery screen; no rows when [onClick] is null.
 */
@Composable
fun deliveryRows(onClick: (() -> Unit)?): List<LiteSettingsExtraRow> {
    // Without a handler the row could not open anything, so the caller gets an empty list and no
    // row.
    if (onClick == null) return emptyList()
    return listOf(
        LiteSettingsExtraRow(
            stringResource(com.garnevel.core.liteonline.R.string.ldc_title),
            stringResource(R.string.litehost_delivery_row),
            "settingsDelivery",
            onClick,
        ),
    )
}

/**
 * Hosts the Lite delivery screen inside [LiteScaffold]; closes right away when
 * no device credentials are available.
 */
@Composable
fun LiteDeliveryRoute(
    credentials: () -> DeviceCredentials?,
    onClose: () -> Unit,
    retail: Boolean = false,
) {
    // The credentials are read once for as long as this route stays in composition, so later
    // changes to credentials() do not alter baseUrl, deviceName or the clients.
    val credentialsValue = remember { credentials() }
    if (credentialsValue == null) {
        // Running onClose inside LaunchedEffect moves it out of composition and runs it once for
        // this entry, not on every recomposition.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val baseUrl = credentialsValue.baseUrl
    // Keyed on baseUrl, but baseUrl comes from the remembered snapshot, so in practice each client
    // is built once per route.
    val pricingClient = remember(baseUrl) {
        HttpDeliveryPricingClient(baseUrl = baseUrl, token = { credentials()?.token.orEmpty() })
    }
    val locationClient = remember(baseUrl) {
        HttpShopLocationClient(baseUrl = baseUrl, token = { credentials()?.token.orEmpty() })
    }
    val backOfficeOpener = rememberBackOfficeOpener()
    LiteScaffold {
        LiteDeliveryScreen(
            pricing = pricingClient,
            onClose = onClose,
            onOpenBackOffice = remember(credentials, backOfficeOpener) {
                { path ->
                    val target = BackOfficeLinkTarget.of(credentials(), path)
                    // BackOfficeLinkTarget.of can return null, so plainUrl is read null-safely and
                    // the opener may receive null for both arguments.
                    backOfficeOpener.open(target, target?.plainUrl)
                }
            },
            brand = if (retail) LiteOnlineColors.retail else LiteOnlineColors.fnb,
            deviceName = credentialsValue.deviceName,
            locationClient = locationClient,
        )
    }
}
