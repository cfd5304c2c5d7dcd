/*
 * Holds the order screen's fixed pieces of UI as single shared values: button labels, dialog
 * titles and messages, icons and a takeaway badge. They come in two forms. Slot lambdas typed
 * RowScope.() -> Unit can be handed straight to row-content parameters. composableLambdaInstance
 * wrappers are cast to Function2<Composer, Int, Unit> and take the composer and change flags when
 * invoked. All visible text and icon descriptions are resolved through stringResource at
 * composition time, so the object stores no locale-specific text, and none of the values holds
 * state or depends on call order.
 */
package com.garnevel.feature.waiter.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.feature.waiter.R
import com.garnevel.feature.waiter.ui.automationId

/**
 * Shared composable lambda instances used by the order screen, each registered under a fixed key.
 * The row-slot pieces are plain composable lambdas: wrapped in a composable lambda instance they
 * fail at run time, as Kotlin reads a wrapped lambda's arity as 2 and refuses it as a Function3.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$OrderScreenKt` {
    /**
     * The error colour marks freeing the table as the destructive choice, matching the tint on
     * freeTableIcon. As a RowScope lambda it fits a button-style content slot directly.
     */
    internal val freeTableConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_free_table), color = MaterialTheme.colorScheme.error)
    }

    /**
     * This shows the same label as cancelPortionText, cancelOptionsText, cancelRecallText,
     * cancelStockPromptText and cancelMoveText. Each dialog has its own value, so restyling one
     * leaves the others unchanged.
     */
    internal val cancelFreeTableText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_cancel))
    }

    internal val freeTableMessageText = composableLambdaInstance(
        key = 627628519,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_free_table_message))
    } as Function2<Composer, Int, Unit>

    /**
     * The arrow comes from the auto-mirrored set, so it flips to point the other way under a
     * right-to-left layout direction.
     */
    internal val backIcon = composableLambdaInstance(
        key = -2088300135,
        tracked = false,
    ) @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.setup_back))
    } as Function2<Composer, Int, Unit>

    /**
     * It is tinted with the error colour, and its content description reuses the free-table label,
     * so screen readers announce the same action as the confirm text.
     */
    internal val freeTableIcon = composableLambdaInstance(
        key = 1894077415,
        tracked = false,
    ) @Composable {
        Icon(
            Icons.Filled.EventBusy, contentDescription = stringResource(R.string.waiter_free_table),
            tint = MaterialTheme.colorScheme.error,
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The body is empty, so invoking it emits nothing and the slot that receives it stays blank.
     */
    internal val emptyFreeTableIcon = composableLambdaInstance(
        key = 514123067,
        tracked = false,
    ) @Composable {
    } as Function2<Composer, Int, Unit>

    internal val cancelPortionText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_cancel))
    }

    internal val choosePortionTitle = composableLambdaInstance(
        key = 1725672631,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_choose_portion))
    } as Function2<Composer, Int, Unit>

    internal val addToOrderText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_add_to_order))
    }

    internal val cancelOptionsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_cancel))
    }

    /**
     * contentDescription = null makes accessibility services skip this icon, as with addIcon, the
     * bag in takeawayBadge and takeawayLineIcon.
     */
    internal val removeIcon = composableLambdaInstance(
        key = -2014473931,
        tracked = false,
    ) @Composable {
        Icon(Icons.Filled.Remove, contentDescription = null)
    } as Function2<Composer, Int, Unit>

    internal val addIcon = composableLambdaInstance(
        key = 397558942,
        tracked = false,
    ) @Composable {
        Icon(Icons.Filled.Add, contentDescription = null)
    } as Function2<Composer, Int, Unit>

    internal val sharedPlateText = composableLambdaInstance(
        key = 625572060,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_shared))
    } as Function2<Composer, Int, Unit>

    /**
     * Unlike addIcon, this plus carries a description, so it is announced with the add-plate
     * string.
     */
    internal val addPlateIcon = composableLambdaInstance(
        key = 259529667,
        tracked = false,
    ) @Composable {
        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.waiter_add_plate))
    } as Function2<Composer, Int, Unit>

    /**
     * maxLines = 1 keeps the label on one line, so longer translations are clipped at the edge
     * instead of wrapping and making the button taller.
     */
    internal val moveTableText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.waiter_move_table),
            maxLines = 1,
        )
    }

    /**
     * This renders exactly what moveTableText renders, as does spareMoveTableTextAfterPrintBill;
     * changing the move label means editing all three to keep them alike.
     */
    internal val spareMoveTableText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.waiter_move_table),
            maxLines = 1,
        )
    }

    internal val printBillText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.waiter_print_bill),
            maxLines = 1,
        )
    }

    internal val spareMoveTableTextAfterPrintBill: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.waiter_move_table),
            maxLines = 1,
        )
    }

    /**
     * It uses the titleMedium style and sets no line limit, unlike the other action labels, so a
     * long translation wraps onto more lines.
     */
    internal val sendToKitchenText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.waiter_send_to_kitchen),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val recallItemIcon = composableLambdaInstance(
        key = 20520741,
        tracked = false,
    ) @Composable {
        Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource(R.string.waiter_recall_item))
    } as Function2<Composer, Int, Unit>

    internal val takeawayBadge = composableLambdaInstance(
        key = -602183199,
        tracked = false,
    ) @Composable {
        // The width works out as 8 + 14 + 4 + text + 8 dp: 8 dp of padding on each side, the 14 dp
        // icon, and 4 dp from spacedBy. The height is the taller of icon and text plus 2 dp above
        // and below.
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.ShoppingBag, null, modifier = Modifier.size(14.dp))
            // The labelSmall style and single line keep the badge compact beside the icon, and
            // CenterVertically lines the two up on their centres.
            Text(
                stringResource(R.string.waiter_takeaway),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    } as Function2<Composer, Int, Unit>

    internal val saveLineEditText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_save))
    }

    internal val closeLineEditorText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_close))
    }

    internal val cancelRecallText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_cancel))
    }

    internal val itemLockedHintText = composableLambdaInstance(
        key = -78369505,
        tracked = false,
    ) @Composable {
        // The "itemLockedHint" literal is passed to automationId after the padding. Renaming it
        // changes the identifier that helper receives.
        Text(
            stringResource(R.string.waiter_item_locked_sent),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).automationId("itemLockedHint"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    } as Function2<Composer, Int, Unit>

    internal val dineInText = composableLambdaInstance(
        key = -1668865609,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_dine_in))
    } as Function2<Composer, Int, Unit>

    internal val takeawayText = composableLambdaInstance(
        key = -6662674,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_takeaway))
    } as Function2<Composer, Int, Unit>

    internal val takeawayLineIcon = composableLambdaInstance(
        key = 1530285745,
        tracked = false,
    ) @Composable {
        // This 16 dp bag is slightly larger than the 14 dp one inside takeawayBadge and has no
        // description.
        Icon(Icons.Filled.ShoppingBag, null, modifier = Modifier.size(16.dp))
    } as Function2<Composer, Int, Unit>

    internal val notePlaceholderText = composableLambdaInstance(
        key = -836082078,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_note_hint))
    } as Function2<Composer, Int, Unit>

    /**
     * The enclosing row lays out the icon, the 6 dp spacer and the label in sequence, so the 18 dp
     * icon plus the gap puts the text 24 dp after the icon's start. Icon and text share the error
     * colour.
     */
    internal val removeItemButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Delete, null, Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.waiter_remove_item), color = MaterialTheme.colorScheme.error)
    }

    /**
     * It shows the generic confirm string, shared with confirmRecallText.
     */
    internal val addAnywayText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_confirm))
    }

    internal val cancelStockPromptText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_cancel))
    }

    internal val moveToTitle = composableLambdaInstance(
        key = -1665137607,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_move_to))
    } as Function2<Composer, Int, Unit>

    internal val confirmRecallText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_confirm))
    }

    internal val cancelMoveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_cancel))
    }

    /**
     * It uses the same string as recallItemIcon's content description, so the title and the icon
     * read alike.
     */
    internal val recallItemTitle = composableLambdaInstance(
        key = 60432520,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_recall_item))
    } as Function2<Composer, Int, Unit>

    /**
     * It pairs with recallItemTitle, supplying the longer confirmation wording from its own string
     * resource.
     */
    internal val recallConfirmText = composableLambdaInstance(
        key = 1286678311,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.waiter_recall_confirm))
    } as Function2<Composer, Int, Unit>
}
