/*
 * Renders a text label in a row: a prompt to map a product when the mapping draft is null, or to
 * change the choice once one exists.
 */
package com.garnevel.quickreceive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.MappingChoiceLabel(mapping: MappingDraft?) {
    Text(
        if (mapping == null) {
            stringResource(R.string.connected_map_product)
        } else {
            stringResource(R.string.connected_change_choice)
        }
    )
}
