package com.garnevel.core.model

/**
 * ช่องทางที่ออเดอร์เข้ามา.
 */
enum class OrderChannel(override val cs: Int) : CsEnum {
    /**
     * cs equals declaration position 0–10, but it is explicit, so reordering entries keeps each
     * code.
     */
    OverTheCounter(0), // ขายหน้าร้าน
    ThirdPartyApp(1), // แอปภายนอก
    Referral(2), // แนะนำ (referral)
    Telephone(3), // โทรศัพท์
    Sms(4), // sms
    WhatsApp(5), // whatsapp
    LineOa(6), // line oa
    Telegram(7), // telegram
    SelfService(8), // ตู้หน้าร้าน
    WebStore(9), // web store
    KhaiDelivery(10),
    ;
}
