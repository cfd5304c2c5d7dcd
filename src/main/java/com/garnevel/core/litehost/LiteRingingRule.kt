package com.garnevel.core.litehost

/** Pure rules behind the "not ringing" warnings. */
internal object LiteRingingRule {
    /**
     * Whether turning ordering on should also switch ringing on: only when it is not already listed.
     */
    fun ringOnTurnOn(listed: Boolean): Boolean = !listed

    /**
     * Whether the “not ringing” chip should show: only while the till is taking orders and the
     * phone is not ringing.
     */
    fun warn(takingOrders: Boolean, phoneRinging: Boolean): Boolean =
        takingOrders && !phoneRinging
}
