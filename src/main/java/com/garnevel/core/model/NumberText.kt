package com.garnevel.core.model

import java.math.BigDecimal
import java.math.RoundingMode

/** จัดรูปตัวเลขเป็นข้อความ */
object NumberText {

    /** ปัดทศนิยม 1 (round-half-up) ไม่แสดง .0 ต่อท้าย; คงเศษ .1/.2.. ไว้ */
    fun km(value: BigDecimal): String {
        // Example: 2.04 rounds to 2.0 and prints "2"; 2.05 prints "2.1".
        val rounded = value.setScale(1, RoundingMode.HALF_UP)
        // .0 (เลขปัดแล้ว) ตัดทิ้ง; .1+ คงไว้
        val normalized = if (rounded.stripTrailingZeros().scale() <= 0) rounded.setScale(0) else rounded
        return normalized.toPlainString()
    }
}
