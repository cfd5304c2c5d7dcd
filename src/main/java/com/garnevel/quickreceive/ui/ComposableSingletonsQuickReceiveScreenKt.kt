/*
 * Holds composable lambdas that take no arguments, each stored once in a val so that callers can
 * pass the same instance into a slot parameter. The lambdas cover dialog button labels and titles,
 * icons, info cards and banner rows. Each one reads only string resources and MaterialTheme
 * colors, so it follows the current locale and theme. The receiver type decides where a lambda can
 * go: RowScope ones fit button content, ColumnScope ones fit InfoCard content, and LazyItemScope
 * ones can be handed straight to a lazy list item. Some vals build on others, such as
 * noOrdersCardItem wrapping noOrdersText.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.stockops.automationId
import com.garnevel.quickreceive.R

// Shared, state-free composable lambdas used by the quick receive screen.
internal object `ComposableSingletons$QuickReceiveScreenKt` {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * there as it is.
     */
    internal val discardConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.quickreceive_discard_confirm))
    }

    internal val discardCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.quickreceive_discard_cancel))
    }

    /**
     * A plain () -> Unit fits title and text slots that expect no receiver.
     */
    internal val discardTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.quickreceive_discard_title))
    }

    internal val discardMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.quickreceive_discard_message))
    }

    /**
     * This lambda shows a bold heading, a 4dp gap and a smaller hint. The hint string takes the
     * text of quickreceive_nav_new as its format argument, so the hint names that action by its
     * displayed label rather than by fixed wording.
     */
    internal val noOrdersText: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.receive_orders_empty),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.quickreceive_no_orders_hint, stringResource(R.string.quickreceive_nav_new)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }

    /**
     * This wraps the ColumnScope lambda above in InfoCard, so InfoCard's content parameter must
     * accept a ColumnScope receiver. The LazyItemScope receiver lets the result be a lazy list
     * item directly.
     */
    internal val noOrdersCardItem: @Composable LazyItemScope.() -> Unit = {
        InfoCard(content = noOrdersText)
    }

    /**
     * Every color in this banner is fixed white or translucent white rather than a theme color, so
     * it stays readable only on a dark or saturated surface supplied by whatever hosts it.
     */
    internal val snapBannerContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is a 52dp rounded tile filled with 16% white over the host background, with the
            // 30dp scanner icon centered in it.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative because the title and body text beside it carry the
                // meaning for accessibility.
                Icon(
                    Icons.Filled.DocumentScanner,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = Color.White
                )
            }
            // weight(1f) gives this column the width left over after the 52dp tile, the trailing
            // icon and two 14dp gaps. Long text therefore wraps here instead of pushing the camera
            // icon off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    stringResource(R.string.receive_snap_title),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The body text uses 85% white so that it reads as secondary to the title.
                Text(
                    stringResource(R.string.receive_snap_body),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp
                )
            }
            // The trailing camera icon keeps the default icon size and has no description, like
            // the tile icon.
            Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = Color.White)
        }
    }

    internal val emptyScanStateItem: @Composable LazyItemScope.() -> Unit = {
        EmptyScanState()
    }

    internal val vendorItemsRetryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.vendor_items_retry))
    }

    /**
     * The plus icon and the title share onPrimaryFixedVariant, so the row reads as a single
     * action. The hint uses the muted onSurfaceVariant.
     */
    internal val newItemEntryContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onPrimaryFixedVariant
            )
            // The column takes the width left after the 22dp icon and the 12dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    stringResource(R.string.new_item_entry),
                    color = MaterialTheme.colorScheme.onPrimaryFixedVariant,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The hint is capped at two lines with an ellipsis, so a long translation cannot
                // grow the row's height without bound.
                Text(
                    stringResource(R.string.new_item_entry_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }

    /**
     * This leading icon for the scan field is tinted with primary and, being decorative, has no
     * description.
     */
    internal val scanFieldIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.QrCodeScanner,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val scanFieldHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.scan_field_hint))
    }

    /**
     * This wraps ScanPausedCard so it can be passed straight to a lazy list item.
     */
    internal val scanPausedCardItem: @Composable LazyItemScope.() -> Unit = {
        ScanPausedCard()
    }

    /**
     * This section label shares its 12sp bold onSurfaceVariant style with attachedLabelItem, so
     * keep the two in step if one changes.
     */
    internal val pagesReadyLabelItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.receive_documents_pages_ready),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The same layout as noOrdersText, with an extra 19sp line height for a hint that may wrap
     * over several lines.
     */
    internal val addAllPagesText: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.receive_documents_add_all_title),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.receive_documents_add_all_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }

    internal val addAllPagesCardItem: @Composable LazyItemScope.() -> Unit = {
        InfoCard(content = addAllPagesText)
    }

    internal val attachedLabelItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.receive_documents_attached),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike the decorative icons, this sets a content description, so accessibility services have
     * a label to announce when the icon is the only content of its control. The error tint marks
     * it as destructive.
     */
    internal val removeItemIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.receive_remove_item),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * The column centers both lines horizontally. The hint is also center-aligned, so wrapped
     * lines stay centered under the title.
     */
    internal val awaitingBackOfficeContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The automationId tag is set on the title node alone. Anything that finds this node
            // by the "postedAwaitingBackOffice" string depends on that exact value.
            Text(
                stringResource(R.string.consignment_awaiting_back_office),
                modifier = Modifier.automationId("postedAwaitingBackOffice"),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                stringResource(R.string.consignment_awaiting_back_office_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            )
        }
    }

    /**
     * This holds the same icon, description and tint as closeIconOnProductSearchSheet but is a
     * separate val, so editing one leaves the other unchanged.
     */
    internal val closeIconOnMatchSheet: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.receive_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val closeIconOnProductSearchSheet: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.receive_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The warning icon takes the error tint and the text takes onErrorContainer, a color meant to
     * sit on an errorContainer background that the host must supply.
     */
    internal val newProductNoteRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.error
            )
            Text(
                stringResource(R.string.receive_new_product_note),
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * The Box adds nothing but centering around the auto-mirrored arrow, which flips in
     * right-to-left layouts.
     */
    internal val documentsBackIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.receive_back),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    internal val useTypedSupplierText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_supplier_use_typed))
    }

    /**
     * This, documentNumberCancelText, receivedDateCancelText and pickerCancelText all show
     * consignment_received_at_cancel, so editing that resource changes every one of these buttons.
     */
    internal val supplierCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.consignment_received_at_cancel))
    }

    internal val supplierEditTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.receive_supplier_edit_title))
    }

    /**
     * The search icon sets no tint, so it takes the content color provided by its host.
     */
    internal val productSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    internal val supplierLoadFailedText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_supplier_load_failed))
    }

    internal val documentNumberSaveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_document_no_save))
    }

    internal val documentNumberCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.consignment_received_at_cancel))
    }

    internal val documentNumberTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.receive_document_no_edit_title))
    }

    /**
     * This shows the same text as pickerSetText; each is its own val, so the two can be changed
     * independently.
     */
    internal val receivedDateSetText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.consignment_received_at_set))
    }

    internal val receivedDateCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.consignment_received_at_cancel))
    }

    internal val pickerSetText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.consignment_received_at_set))
    }

    internal val pickerCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.consignment_received_at_cancel))
    }

    internal val receivedTimeTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.consignment_received_at_time_title))
    }

    /**
     * The auto-mirrored backspace icon points the other way in right-to-left layouts. It carries a
     * description because it stands without a text label.
     */
    internal val backspaceIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Backspace,
            contentDescription = stringResource(R.string.receive_backspace),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * removeDocumentIcon and removePageIcon differ only in their content description, so each
     * removal is announced distinctly.
     */
    internal val removeDocumentIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.receive_remove),
            tint = MaterialTheme.colorScheme.error
        )
    }

    internal val removePageIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.receive_remove_page),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * This uses receive_cancel rather than the shared consignment cancel string. It sets
     * onSurfaceVariant explicitly, which overrides the content color that the enclosing button
     * would otherwise supply.
     */
    internal val cancelPriceEditText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.receive_cancel),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
