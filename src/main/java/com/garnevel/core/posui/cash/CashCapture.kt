package com.garnevel.core.posui.cash

import com.garnevel.core.model.CashMovementType
import java.math.BigDecimal

/**
 * What the cashier entered for one cash movement: the amount, the reason category (a
 * [CashReasonPreset.value]), the title and note (null when left blank) and the attached photo
 * files.
 */
data class CashCapture(
    val amount: BigDecimal,
    val category: String?,
    val movementTitle: String?,
    val note: String?,
    val photoPaths: List<String>,
)

/** Which movements get the duplicate check before they are recorded: money put into the drawer. */
internal object CashInDuplicateGuard {
    fun applies(type: CashMovementType): Boolean =
        type == CashMovementType.CashIn || type == CashMovementType.TopUp
}

/**
 * Applies one money-pad key to [current]: digits append (a lone "0" is replaced), "." adds the
 * single decimal point ("0." when empty), and no more than two decimals are taken.
 */
internal fun applyMoneyKey(current: String, key: String): String = when {
    key == "." -> if (current.contains('.')) current else if (current.isEmpty()) "0." else "$current."
    key.length != 1 || !key[0].isDigit() -> current
    else -> {
        val dot = current.indexOf('.')
        if (dot >= 0 && current.length - dot > 2) current else if (current == "0") key else current + key
    }
}
