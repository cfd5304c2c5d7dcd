package com.garnevel.retail.lite.apporders

import com.garnevel.core.fnbui.OrderAlarmController
import com.garnevel.core.fnbui.OrderAlarmSettings
import com.garnevel.core.model.OrderRequest
import java.util.UUID

/**
 * The app-order attention surface: an [OrderAlarmController] fed with the
 * ringing [OrderRequest]s.
 */
class AppOrderAlarm(
    private val settings: OrderAlarmSettings = OrderAlarmSettings(),
    private val controller: OrderAlarmController = OrderAlarmController(),
) {
    /**
     * Replaces the app-order feed with [ringing]. When the controller reports
     * true, any hold set by [afterThisSale] is released.
     */
    fun update(ringing: List<OrderRequest>, nowMs: Long): Boolean {
        // Each call replaces the whole feed, so orders absent from ringing leave the alarm.
        val active = controller.replaceFeed(
            FEED,
            ringing.map(AppOrderLogic::alarmOrder),
            nowMs,
        )
        // A live feed drops any sale hold, so tick and banner resume right away.
        if (active) heldForSale = false
        return active
    }

    /**
     * Acknowledges this order's alarm entry.
     *
     * @param orderRequestId the order being opened.
     */
    fun opened(orderRequestId: UUID) = controller.acknowledge(orderRequestId.toString())

    /**
     * Clears a prior [opened] acknowledgement for this order.
     *
     * @param orderRequestId the order whose details were reopened.
     */
    fun unanswered(orderRequestId: UUID) = controller.unacknowledge(orderRequestId.toString())

    /**
     * Holds the alarm until the current sale completes, but only when there
     * are entries on it.
     */
    fun afterThisSale() {
        // With no entries there is nothing to hold, and the flag stays false.
        if (controller.hasEntries) heldForSale = true
    }

    /**
     * Releases a hold set by [afterThisSale] and cancels the controller's
     * snooze. A no-op when nothing is held.
     */
    fun saleCompleted(nowMs: Long) {
        // Without a hold, the controller's snooze is left untouched.
        if (!heldForSale) return
        heldForSale = false
        controller.cancelSnooze(nowMs)
    }

    /**
     * One tick of the alarm's clock. Returns the controller's tick result,
     * or false while held.
     */
    fun tick(nowMs: Long): Boolean {
        // While held, the controller's tick is not called at all, so its clock does not advance.
        if (heldForSale) return false
        return controller.tick(nowMs, settings)
    }

    /** Ids of the orders waiting, for the attention banner. */
    fun banner(nowMs: Long): List<String> {
        // As [tick]: a held alarm shows nothing.
        if (heldForSale) return emptyList()
        return controller.snapshot(nowMs, settings).waiting.map { it.order.id }
    }

    /** Feed id of the app-order source. */
    private companion object {
        const val FEED: String = "lite-app-orders"
    }

    /**
     * Only afterThisSale sets this; update and saleCompleted clear it.
     */
    var heldForSale: Boolean = false
        private set
}
