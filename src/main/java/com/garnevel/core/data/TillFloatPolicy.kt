package com.garnevel.core.data

import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import java.math.BigDecimal
import java.util.UUID

/**
 * Pure rules for the open-till float prompt — no UI, no repository.
 */
object TillFloatPolicy {

    /**
     * Whether the open-till prompt must be asked: true when the cashier has no till, or when the
     * cashier's latest till is neither `Open` nor `New`.
     */
    fun mustAsk(latestForCashier: SalesTill?): Boolean =
        latestForCashier == null || latestForCashier.status != SalesTillStatus.Open && latestForCashier.status != SalesTillStatus.New

    /**
     * The prefill float, by precedence: the device's default start float, else the positive ending
     * cash of the last till closed on the device, else the cashier's last positive starting cash,
     * else zero.
     */
    fun suggested(device: PosDevice?, latestForCashier: SalesTill?, lastClosedOnDevice: SalesTill? = null): BigDecimal =
        device?.defaultStartFloat
            ?: lastClosedOnDevice?.endingCash?.takeIf { it.signum() > 0 }
            ?: latestForCashier?.startingCash?.takeIf { it.signum() > 0 }
            ?: BigDecimal.ZERO

    /**
     * The most recently closed till on [deviceId] (on any device when [deviceId] is null), ranked by
     * when it closed, ties broken by when it opened.
     */
    fun lastClosedOnDevice(tills: List<SalesTill>, deviceId: UUID?): SalesTill? =
        tills.asSequence()
            .filter { it.status == SalesTillStatus.Closed && it.closed != null }
            .filter { deviceId == null || it.deviceId == deviceId }
            .maxWithOrNull(
                compareBy({ it.closed }, { it.opened }),
            )

    /**
     * The start-float numpad as text: at most one `.`, and no more than two decimal places.
     * A `.` on an empty buffer yields "0.", and a digit replaces a lone "0".
     */
    fun applyKey(current: String, key: String): String = when (key) {
        "." -> if (!current.contains(".")) {
            // A second `.` returns the buffer unchanged, so the text never holds two dots.
            if (current.isEmpty()) "0." else "$current."
        } else current
        else -> {
            // With no dot this is -1, which skips the decimal-places limit.
            val dot = current.indexOf('.')
            // With two decimals typed the key is ignored, since "12.34" gives 5 - 2 = 3 > 2.
            // "12.3" gives 2, so it becomes "12.34". A key on "0" replaces it, but "0." is kept
            // and becomes "0.5".
            if (dot >= 0 && current.length - dot > 2) current else if (current == "0") key else "$current$key"
        }
    }

    /** The keypad's buffer as an amount. A blank (or malformed) buffer is zero. */
    fun parse(amountText: String): BigDecimal = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * The amount as numpad text without trailing zeros. Blank for zero or negative amounts.
     */
    fun asAmountText(amount: BigDecimal): String =
        if (amount.signum() > 0) amount.stripTrailingZeros().toPlainString() else ""
}
