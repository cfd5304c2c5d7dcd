package com.garnevel.core.model

/**
 * ช่องทางเรียกออเดอร์: หน้าร้าน, ตู้ kiosk, ออนไลน์.
 */
enum class OrderCallChannel(override val cs: Int) : CsEnum {
    /**
     * cs is explicit, so reordering entries does not change their codes.
     */
    Counter(1000),
    Kiosk(2000),
    Online(3000),
}
