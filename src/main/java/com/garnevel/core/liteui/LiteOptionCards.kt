/*
 * Provides the Compose pieces of an option-picking panel: a bordered card that frames one option
 * group, a pill chip for each option with an optional surcharge, and a footer with a quantity
 * stepper and a confirm button. Chips are placed inside a card through its content slot. All three
 * composables are stateless: they show the values passed in and report taps through callbacks, so
 * the caller owns the selection, quantity and total. The colors come from LocalLitePalette and the
 * theme, and automation ids tag the missing-selection message, the stepper and the confirm button.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/**
 * Frames one option group. A non-null missing turns the 2dp border to the theme error color and
 * shows that message below the header. A null range or missing simply leaves out that line.
 * pickOne only picks the hint label; whether one or many chips can be selected is decided by the
 * caller's chips and callbacks.
 */
@Composable
fun LiteOptionGroupCard(
    title: String,
    pickOne: Boolean,
    missing: String? = null,
    range: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalLitePalette.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Color.White,
        border = BorderStroke(
            2.dp,
            if (missing != null) MaterialTheme.colorScheme.error else p.edge,
        ),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all leftover width, which keeps the pick hint against
                // the right edge.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = stringResource(
                        if (pickOne) R.string.lui_pick_one else R.string.lui_pick_any,
                    ),
                    color = p.primaryDark,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (range != null) {
                Text(
                    text = range,
                    color = p.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (missing != null) {
                Text(
                    text = missing,
                    modifier = Modifier.automationId("optionGroupMissing"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Content runs in this Column's scope, so the caller's chips or rows get the same 6dp
            // spacing as the header lines.
            content()
        }
    }
}

/** 圆角胶囊选项，选中时描边高亮。 */
@Composable
fun LiteOptionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    price: BigDecimal? = null,
) {
    val p = LocalLitePalette.current
    // FilterChip supplies the selection styling. The extra 1dp border is drawn in both states,
    // just transparent when unselected. RoundedCornerShape(50) means 50 percent corners, which
    // gives a full pill.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // maxLines = 2 lets a long option name wrap once before it is cut off.
                Text(label, maxLines = 2)
                // 仅在加价为正时显示 "+金额"
                if (price != null && price.signum() > 0) {
                    // For example, a price of 0 or -1 has signum ≤ 0 and shows nothing, while 2.50
                    // shows "+" and then the amount. Only the plus sign changes color with
                    // selection; the amount is always primaryDark.
                    Text(
                        text = "+",
                        color = if (selected) p.primaryDark else p.muted,
                    )
                    MoneyText(price, color = p.primaryDark, style = MaterialTheme.typography.labelMedium)
                }
            }
        },
        modifier = modifier.border(1.dp, if (selected) p.primary else Color.Transparent, RoundedCornerShape(50)),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = p.light2,
            selectedLabelColor = p.primaryDark,
        ),
    )
}

/**
 * Shows quantity and total exactly as given and never changes them itself. quantityEditable =
 * false disables both stepper buttons but leaves confirm enabled.
 */
@Composable
fun LiteOptionsFooter(
    quantity: BigDecimal,
    total: BigDecimal,
    editing: Boolean,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onConfirm: () -> Unit,
    quantityEditable: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Minus is enabled only while quantity is above 1. At 1 it is disabled, while at 1.5 it
        // stays enabled, and the result then depends on onMinus.
        OutlinedButton(
            onClick = onMinus,
            modifier = Modifier.size(44.dp).automationId("btnOptionQtyDec"),
            enabled = quantityEditable && quantity > BigDecimal.ONE,
            contentPadding = PaddingValues(0.dp),
        ) { Icon(Icons.Filled.Remove, null, Modifier.size(18.dp)) }
        // stripTrailingZeros turns 2.000 into 2 and 1.50 into 1.5. It would turn 10 into 1E+1, and
        // toPlainString prints that back as "10".
        Text(
            text = quantity.stripTrailingZeros().toPlainString(),
            modifier = Modifier.automationId("optionQty"),
            fontWeight = FontWeight.Bold,
        )
        // Plus has no upper limit here; any cap must come from the caller.
        OutlinedButton(
            onClick = onPlus,
            modifier = Modifier.size(44.dp).automationId("btnOptionQtyInc"),
            enabled = quantityEditable,
            contentPadding = PaddingValues(0.dp),
        ) { Icon(Icons.Filled.Add, null, Modifier.size(18.dp)) }
        // 文字主标签 + 金额作为独立 MoneyText。
        Button(
            onClick = onConfirm,
            modifier = Modifier.weight(1f).heightIn(min = 56.dp).automationId("btnConfirmOptions"),
        ) {
            // editing chooses the save label over the add label. The " · " separator is followed
            // by the total, which MoneyText draws in onPrimary to match the button text.
            Text(
                text = stringResource(if (editing) R.string.lui_save else R.string.lui_add) + " · ",
                maxLines = 1,
            )
            MoneyText(total, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge)
        }
    }
}
