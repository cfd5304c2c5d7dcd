/*
 * Lays out a delivery page as a column: the top bar, then a scrolling body given all the remaining
 * height, then an optional fixed column of actions. Colours come from LocalOnlineColors, so
 * callers must provide them.
 */
package com.garnevel.core.liteonline.delivery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteonline.LocalOnlineColors
import com.garnevel.core.liteonline.TopBar

/**
 * One delivery page: the top bar, the scrolling [content], and the [bottomBar] actions pinned
 * under it when there are any.
 */
@Composable
fun DeliveryScaffold(
    title: String,
    onBack: () -> Unit,
    deviceName: String? = null,
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalOnlineColors.current
    Column(Modifier.fillMaxSize().background(colors.ground)) {
        TopBar(title = title, onBack = onBack, deviceName = deviceName)
        // With weight(1f), the body fills whatever the top bar and the actions leave, which keeps
        // the actions at the bottom. The trailing spacer leaves a gap after the last item.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 6.dp, end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
            Spacer(Modifier.height(12.dp))
        }
        // Only the action column is padded for the navigation bar. Without a bottom bar, the body
        // gets no such padding.
        if (bottomBar != null) {
            Column(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = bottomBar,
            )
        }
    }
}
