/*
 * Renders one inbound shipment row by index and handles taps as a selection toggle through
 * selectedId, condition and note state shared with the caller.
 */
package com.garnevel.core.stockops.parcel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garnevel.core.stockops.InboundShipmentDto
import com.garnevel.core.stockops.ParcelConditionDto

@Suppress("FunctionName")
class ParcelRowItemContent(
    private val items: List<InboundShipmentDto>,
    private val selectedId: MutableState<String?>,
    private val condition: MutableState<ParcelConditionDto>,
    private val note: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Selection compares the id's string form, so selectedId holds that text.
        val id = dto.inboundShipmentId.toString()
        ParcelRow(dto, selected = selectedId.value == id) {
            // Tapping the selected row clears the selection, and tapping another row replaces it;
            // either way condition and note are reset.
            selectedId.value = if (selectedId.value == id) null else id
            condition.value = ParcelConditionDto.Good
            note.value = ""
        }
    }
}
