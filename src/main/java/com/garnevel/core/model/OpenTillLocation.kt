package com.garnevel.core.model

/**
 * ที่อยู่ของลิ้นชักเงินสดที่เปิดอยู่: ชื่ออุปกรณ์และชื่อสาขา. ทั้ง 2 optional
 */
data class OpenTillLocation(
    val deviceName: String? = null,
    val branchName: String? = null,
)
