/*
 * Draws one Today row as an appointment card inside a lazy list, fetching the row by index and
 * passing its id to the view model on click.
 */
package com.garnevel.service.lite.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnevel.service.lite.domain.TodayRow
import java.time.ZoneId

internal class TodayRowItemContent(
    private val items: List<TodayRow>,
    private val zone: ZoneId,
    private val vm: TodayViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here.
        val row = items[i]
        AppointmentCard(row = row, zone = zone, onClick = { vm.select(row.id) })
    }
}
