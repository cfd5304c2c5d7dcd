package com.garnevel.core.litemove

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

/// Entry points for the move UI.
object LiteMove {

    /// Sheet offering to move now or later.
    @Composable
    fun Sheet(
        appName: String,
        oldIcon: Painter,
        onMove: () -> Unit,
        onLater: () -> Unit,
    ) = LiteMoveSheet(appName, oldIcon, onMove, onLater)

    /// The move screen.
    ///
    /// `api`, `pendingSales`, and `sendPending` are passed in by the caller.
    /// `pendingSales()` returns how many sales are waiting, or null.
    @Composable
    fun Screen(
        appName: String,
        oldIcon: Painter,
        api: MoveApi,
        pendingSales: suspend () -> Int?,
        sendPending: suspend () -> Unit,
        onBack: () -> Unit,
        launcher: MoveLauncher? = null,
        shopName: String? = null,
        deviceName: String? = null,
    ) = LiteMoveScreen(
        appName = appName,
        oldIcon = oldIcon,
        api = api,
        pendingSales = pendingSales,
        sendPending = sendPending,
        onBack = onBack,
        launcher = launcher,
        shopName = shopName,
        deviceName = deviceName,
    )
}
