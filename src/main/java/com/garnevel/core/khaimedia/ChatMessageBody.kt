/*
 * Draws one chat message as a padded column of optional text above an optional photo thumbnail.
 */
package com.garnevel.core.khaimedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatMessageBody(quick: Int?, body: String, message: MediaMessage, api: MediaApi, order: String, archive: PhoneMediaArchive?, deleted: MutableState<Boolean>) {
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // A quick string resource id wins over the body, and a null id with a blank body shows no
        // text.
        when {
            quick != null -> Text(stringResource(quick))
            body.isNotBlank() -> Text(body)
        }
        // The photo is shown independently of the text, and reading deleted.value here recomposes
        // the thumbnail when the chat is deleted.
        if (message.photoId.isNotEmpty()) {
            MediaPhoto(api, order, message.photoId, archive, deleted.value, size = 160.dp)
        }
    }
}
