package com.garnevel.core.fnbui

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import java.util.UUID

/**
 * Nombor meja pada resit — hanya bila sesi duduk di meja fizikal (bukan meja take-away).
 * Null jika tiada sesi, tiada meja, meja take-away atau nombor kosong.
 */
fun receiptTableNo(
    tableSessionId: UUID?,
    session: (UUID) -> TableSession?,
    table: (UUID) -> DiningTable?,
): String? {
    tableSessionId ?: return null
    val s = session(tableSessionId) ?: return null
    val mid = s.diningTableId ?: return null
    val t = table(mid) ?: return null
    // A session on a take-away table still prints no table number.
    if (isTakeawayTable(t)) return null
    val no = t.no.trim()
    // A number made only of whitespace returns null, not an empty string.
    return no.ifBlank { null }
}
