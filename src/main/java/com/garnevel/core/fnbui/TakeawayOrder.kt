package com.garnevel.core.fnbui

import com.garnevel.core.model.TableSession

/**
 * One open takeaway order, ready to paint.
 *
 * @property session The underlying open takeaway [TableSession].
 * @property callNo The staff-entered pager/order number, or null.
 * @property itemCount Line count of [session]'s ticket.
 */
data class TakeawayOrder(val session: TableSession, val callNo: String?, val itemCount: Int = 0) {
    /** Call No. when entered, else a short session fragment. */
    val label: String get() = takeawayLabel(callNo, session.tableSessionId)
}
