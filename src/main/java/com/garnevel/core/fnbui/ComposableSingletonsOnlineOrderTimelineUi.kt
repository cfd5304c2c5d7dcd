/*
 * Holds fixed composable lambdas for the online order timeline controls: undo, print, open maps,
 * call, a reject-note label and two chat icons. Each is a val on an object, so it is built once
 * and the same instance goes to every slot that uses it. Those typed RowScope.() -> Unit fit
 * row-based slots such as Material 3 button content. The plain () -> Unit ones fit slots like a
 * text field label or an icon. Strings are read from resources when the lambda composes, so they
 * follow the current locale.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$OnlineOrderTimelineUiKt` {

    // Undo button content, tinted with the inverse primary color
    internal val undoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Undo, null, tint = MaterialTheme.colorScheme.inversePrimary)
        Text(
            stringResource(R.string.oot_undo),
            modifier = Modifier.padding(start = 6.dp),
            color = MaterialTheme.colorScheme.inversePrimary
        )
    }

    /**
     * Has no receiver, so it fits a plain label slot and not button content.
     */
    internal val rejectNoteLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.oot_reject_note))
    }

    /**
     * The 18 dp icon has no content description. The text beside it, after an 8 dp gap, carries
     * the meaning.
     */
    internal val printButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Print, null, modifier = Modifier.size(18.dp))
        Text(stringResource(R.string.oot_print), modifier = Modifier.padding(start = 8.dp))
    }

    internal val openMapsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.oot_open_maps))
    }

    /**
     * Draws only the icon, with no content description, so any label has to come from the hosting
     * slot.
     */
    internal val callIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Call, null, modifier = Modifier.size(18.dp))
    }

    internal val whatsAppText: @Composable () -> Unit = {
        Text(stringResource(R.string.oot_whatsapp))
    }

    internal val whatsAppChatIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Chat, null, modifier = Modifier.size(18.dp))
    }

    /**
     * Uses the same Chat icon and 18 dp size as whatsAppChatIcon, but is kept as a separate
     * instance.
     */
    internal val lineChatIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Chat, null, modifier = Modifier.size(18.dp))
    }
}
