/*
 * Renders a single toggle row inside an OnlineCard and provides the given colors through
 * LocalOnlineColors to everything nested in it. The caller owns the checked state: every tap
 * reports its inverse, so the new value must be passed back in for the next tap to flip again.
 */
package com.garnevel.core.liteonline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A card with a single switch row. Tapping the row or the switch reports the
 * flipped [checked] value through [onCheckedChange].
 */
@Composable
internal fun AddDishOnlineSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    colors: LiteOnlineColors,
    modifier: Modifier = Modifier,
) = CompositionLocalProvider(LocalOnlineColors provides colors) {
    // One resolved string is used twice: as the first OnlineRow argument and as the switch's
    // contentDescription.
    val stateDescription = stringResource(R.string.lon_sell_khaidelivery_too)
    OnlineCard(
        modifier = modifier.tag("addDishOnline"),
        padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp),
    ) {
        // The row click and the switch both report !checked, and the switch's own reported value
        // is ignored, so both paths give the same result.
        OnlineRow(
            stateDescription,
            null,
            Modifier.clickable { onCheckedChange(!checked) },
            leading = { Icon(Icons.Outlined.ShoppingCart, contentDescription = null) },
            trailing = {
                OnlineSwitch(
                    checked = checked,
                    onCheckedChange = { onCheckedChange(!checked) },
                    contentDescription = stateDescription,
                    modifier = Modifier.tag("addDishOnlineSwitch"),
                )
            },
        )
    }
}
