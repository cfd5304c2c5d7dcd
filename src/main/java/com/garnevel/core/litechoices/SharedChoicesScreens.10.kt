package com.garnevel.core.litechoices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.localLitePalette

@Composable
private fun OptionRow(
    index: Int,
    o: SharedOption,
    canInclude: Boolean,
    onChange: (SharedOption) -> Unit,
    onRemove: () -> Unit,
) {
    val p = localLitePalette.current
    // The test tags are keyed by position, not by option.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).tag("lscOption_$index")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OptionDot(index, o.included)
            Field(o.name, { onChange(o.copy(name = it)) }, stringResource(R.string.lsc_option_name),
                Modifier.weight(1f), height = 44.dp, textStyle = t.rowTitle)
            // Included options get no price field, so their stale text cannot be edited.
            if (!o.included) PriceBox(o.priceText, { onChange(o.copy(priceText = it)) }, width = 80.dp)
            val removeDesc = stringResource(R.string.lsc_remove)
            Box(
                Modifier.size(32.dp).clip(CircleShape)
                    .clickable(onClick = onRemove)
                    .semantics { contentDescription = removeDesc },
                Alignment.Center,
            ) { Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = t.muted) }
        }
        // Without canInclude there is no toggle, and an option that is already included cannot be
        // un-included from this row.
        if (canInclude) {
            // A priced, non-included option hides the "free always" tag
            val price = if (o.included) null else SharedChoices.parsePrice(o.priceText)
            // The tag is hidden only for a positive price, so "2.50" hides it while a blank,
            // unparseable, zero or negative price keeps it visible. Included options skip parsing
            // and always show it.
            if (!(price != null && price.signum() > 0)) {
                Row(Modifier.padding(start = 38.dp, top = 4.dp), horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top) {
                    // Toggling clears priceText, so an option switched back to priced starts with
                    // an empty price rather than the old one.
                    Tag(
                        stringResource(R.string.lsc_free_always),
                        if (o.included) t.okBg else greyBg,
                        if (o.included) t.okInk else greyInk,
                        Modifier.clickable { onChange(o.copy(included = !o.included, priceText = "")) }.tag("lscIncluded_$index"),
                        26.dp,
                    )
                }
            }
        }
    }
}
