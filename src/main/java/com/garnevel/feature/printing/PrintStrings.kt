package com.garnevel.feature.printing

/** Vocabulary for the cash drawer activity report: Malay and Thai by
 * language tag, English otherwise. */
fun drawerPrintStrings(language: String): DrawerPrintStrings = when (language.lowercase().substringBefore('-')) {
    "ms" -> DrawerPrintStrings(
        "Aktiviti laci tunai",
        DrawerLabels(
            "Permintaan manual",
            "Permintaan transaksi",
            "Pembukaan disahkan sensor",
            "Arahan buka belum disahkan",
            "Permintaan gagal",
            "Permintaan tidak pasti",
            "Penutupan disahkan sensor",
            "Penutupan disahkan juruwang"
        ),
        mapOf(
            "ChangeDenominations" to "Tukar pecahan wang",
            "CashCheck" to "Semakan tunai",
            "RetrieveStoredItem" to "Ambil barang disimpan",
            "DrawerIssue" to "Masalah laci",
            "Other" to "Lain-lain"
        )
    )
    "th" -> DrawerPrintStrings(
        "กิจกรรมลิ้นชักเงิน",
        DrawerLabels(
            "คำขอเปิดด้วยตนเอง",
            "คำขอจากธุรกรรม",
            "การเปิดที่เซ็นเซอร์ยืนยัน",
            "คำสั่งเปิดที่ยังไม่ยืนยัน",
            "คำขอที่ล้มเหลว",
            "คำขอที่ไม่แน่ชัด",
            "การปิดที่เซ็นเซอร์ยืนยัน",
            "การปิดที่พนักงานยืนยัน"
        ),
        mapOf(
            "ChangeDenominations" to "แลกชนิดธนบัตรหรือเหรียญ",
            "CashCheck" to "ตรวจนับเงินสด",
            "RetrieveStoredItem" to "หยิบสิ่งของที่เก็บไว้",
            "DrawerIssue" to "ปัญหาลิ้นชัก",
            "Other" to "อื่น ๆ"
        )
    )
    else -> DrawerPrintStrings(
        "Cash drawer activity",
        DrawerLabels(
            "Manual requests",
            "Transaction requests",
            "Sensor-confirmed openings",
            "Unverified opening commands",
            "Failed requests",
            "Uncertain requests",
            "Sensor-confirmed closures",
            "Cashier-confirmed closures"
        ),
        mapOf(
            "ChangeDenominations" to "Change denominations",
            "CashCheck" to "Cash check",
            "RetrieveStoredItem" to "Retrieve stored item",
            "DrawerIssue" to "Drawer issue",
            "Other" to "Other"
        )
    )
}
