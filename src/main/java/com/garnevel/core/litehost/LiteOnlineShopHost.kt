/*
 * Shows the online shop's settings row and screen, built from the store's provisioning
 * credentials. The route reads credentials and creates an HTTP client for their base URL. It
 * fetches the shop on a background thread and keeps the result in Compose state. That state drives
 * a not-ringing warning and decides whether opening orders first turns ringing on. A saved shop
 * name goes to the provisioning store, then to the local store.
 */
package com.garnevel.core.litehost

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteonline.HttpOnlineShopClient
import com.garnevel.core.liteonline.OnlineShop
import com.garnevel.core.liteonline.OnlineShopScreen
import com.garnevel.core.posui.settings.LiteSettingsExtraRow
import com.garnevel.core.provisioning.ProvisioningStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Settings row for the online shop, and the [OnlineShopScreen] fed by the store's own credentials. */

@Composable
internal fun onlineShopRows(onClick: (() -> Unit)?): List<LiteSettingsExtraRow> {
    // A null handler hides the row entirely, so callers can always append this list.
    if (onClick == null) return emptyList()
    return listOf(
        LiteSettingsExtraRow(
            title = stringResource(com.garnevel.core.liteonline.R.string.lon_title),
            subtitle = stringResource(R.string.litehost_online_shop_row),
            testTag = "settingsOnlineShop",
            onClick = onClick,
        ),
    )
}

@Composable
internal fun LiteOnlineShopRoute(
    provisioning: ProvisioningStore,
    onClose: () -> Unit,
    onAppOrders: (() -> Unit)?,
    onPaymentQr: (() -> Unit)?,
    onShare: (String) -> Unit,
    onAddDish: () -> Unit,
    onEditPrice: ((String) -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    /** Whether this phone rings at incoming orders. */
    phoneRinging: Boolean = true,
    /** Turns ringing back on. */
    onTurnRingingOn: (() -> Unit)? = null,
    updateLocalStoreName: (UUID, String) -> Unit,
) {
    // Keyed on the provisioning instance, so credentials are read once per store object, not on
    // every recomposition.
    val credentials = remember(provisioning) { provisioning.credentials() }
    if (credentials == null) {
        // Closing from an effect runs the callback once, not during each composition, and nothing
        // else is drawn.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val client = remember(credentials.baseUrl) {
        HttpOnlineShopClient(credentials.baseUrl, { credentials.token })
    }
    val shop: MutableState<OnlineShop?> = remember { mutableStateOf(null) }
    // Refetched whenever the ringing state flips; a failed fetch keeps the last known shop.
    LaunchedEffect(client, phoneRinging) {
        // Until a fetch succeeds the shop stays null, so takingOrders and listed read as false in
        // the checks below.
        shop.value = withContext(Dispatchers.IO) { runCatching { client.shop() }.getOrNull() } ?: shop.value
    }
    // Without a way to turn ringing on, no warning is shown, whatever the shop state.
    val warning = onTurnRingingOn != null && LiteRingingRule.warn(shop.value?.takingOrders == true, phoneRinging)

    Column(modifier = Modifier.fillMaxSize()) {
        // The fallback only satisfies the type, since a warning already requires onTurnRingingOn
        // to be non-null.
        if (warning) LiteNotRingingCard(onTurnRingingOn ?: {})
        // Weight makes the shop screen fill the height left below the optional warning card.
        Box(modifier = Modifier.weight(1f)) {
            OnlineShopScreen(
                client = client,
                onBack = onClose,
                onAppOrders = onAppOrders?.let { openOrders ->
                    {
                        // Ringing can be switched on only when it is off, and the orders screen
                        // opens in every case.
                        if (onTurnRingingOn != null && !phoneRinging && LiteRingingRule.ringOnTurnOn(shop.value?.listed == true)) {
                            onTurnRingingOn()
                        }
                        openOrders()
                    }
                },
                onBuyMoreSms = onPaymentQr,
                onShare = onShare,
                onAddDish = onAddDish,
                deviceName = credentials.deviceName,
                onEditPrice = onEditPrice,
                onMenu = onMenu,
                shopName = credentials.storeName,
                // Renaming the shop also renames the store in the provisioning registry.
                onShopSaved = { saved ->
                    val name = saved.shopName
                    if (name != null && provisioning.updateShopNames(credentials, name, saved.organizationName)) {
                        // The local store is renamed only after the registry accepts the new name
                        // and the credentials carry a store id.
                        credentials.storeId?.let { id -> updateLocalStoreName(id, name) }
                    }
                },
            )
        }
    }
}
