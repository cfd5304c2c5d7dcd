package com.garnevel.core.model

import java.time.Duration
import java.time.OffsetDateTime

/**
 * ไทม์ไลน์+สถานะของออเดอร์ออนไลน์. ลำดับขั้น **แยกตามประเภทการรับ** (คำนวณจาก [isDeliveryTimeline]):
 * - รับเอง (pickup): `Pending→Accepted→Preparing→ReadyForPickup→Completed`
 * - ส่งเอง/ขนส่ง: `Pending→Accepted→Preparing→ReadyForPickup→OutForDelivery→Delivered`
 *
 * สถานะนอก [steps] = off-timeline.
 */
object OnlineOrderTimeline {
    /** ระยะเวลาหลังเปลี่ยนสถานะที่ยัง Undo ได้ */
    val UNDO_WINDOW: Duration = Duration.ofMinutes(15)

    private val DELIVERY = listOf(
        OrderRequestStatus.Pending, OrderRequestStatus.Accepted, OrderRequestStatus.Preparing,
        OrderRequestStatus.ReadyForPickup, OrderRequestStatus.OutForDelivery, OrderRequestStatus.Delivered,
    )

    private val PICKUP = listOf(
        OrderRequestStatus.Pending, OrderRequestStatus.Accepted, OrderRequestStatus.Preparing,
        OrderRequestStatus.ReadyForPickup, OrderRequestStatus.Completed,
    )

    /** true=ส่งเอง/ขนส่ง; รับเอง = false; ไม่ระบุประเภท → ดูจาก [OrderRequest.method]. */
    val OrderRequest.isDeliveryTimeline: Boolean
        get() = when (fulfillmentType) {
            OrderRequestFulfillmentType.ThirdPartyCourier,
            OrderRequestFulfillmentType.OwnDelivery,
            -> true
            OrderRequestFulfillmentType.Pickup -> false
            // With no fulfillment type, only method Delivery counts as delivery; any other method
            // gets the pickup steps.
            null -> method == DeliveryOptions.Delivery
        }

    /** ลำดับขั้นของไทม์ไลน์สำหรับออเดอร์นี้ (ตามประเภทการรับ). */
    fun OrderRequest.steps(): List<OrderRequestStatus> = if (isDeliveryTimeline) DELIVERY else PICKUP

    /** อยู่นอกไทม์ไลน์ = สถานะไม่อยู่ใน [steps]. */
    val OrderRequest.isOffTimeline: Boolean
        get() = status !in steps()

    /**
     * ขั้นที่ถูก "ข้าม" — รวม `skipped` ของ [OrderRequest.statusHistory] หลังตัด entry ที่ถูก Undo ออกแล้ว
     * (Undo แต่ละครั้งลบ entry ล่าสุด) เหลือเฉพาะขั้นที่อยู่ก่อนสถานะปัจจุบันใน [steps].
     */
    fun OrderRequest.skipped(): Set<OrderRequestStatus> {
        val live = buildSet {
            // History is replayed as a stack: each Undo pops the latest kept entry, and an Undo
            // with nothing left is ignored. E.g. [→Preparing, →ReadyForPickup, Undo] keeps only
            // the first.
            statusHistory.fold(mutableListOf<OrderStatusChange>()) { acc, e ->
                if (e.isUndo) {
                    if (acc.isNotEmpty()) {
                        acc.removeLast()
                    }
                } else {
                    acc.add(e)
                }
                acc
            }.forEach { addAll(it.skipped) }
        }
        // An off-timeline status gives pos -1, so nothing passes the filter and the result is
        // empty.
        val pos = steps().indexOf(status)
        return live.filterTo(mutableSetOf()) { steps().indexOf(it) < pos }
    }

    /** ก้าวได้ = ไม่ใช่ Pending, อยู่บนไทม์ไลน์ และ [to] อยู่ถัดจากตำแหน่งปัจจุบัน (ข้ามขั้นได้). */
    fun OrderRequest.canAdvance(to: OrderRequestStatus): Boolean {
        val list = steps()
        val cur = list.indexOf(status)
        val target = list.indexOf(to)
        // indexOf is -1 for a status not in steps, so an off-timeline target fails target > cur.
        return status != OrderRequestStatus.Pending && cur >= 0 && target > cur
    }

    /** step ที่จะข้ามถ้ากดไป [to] (ซ้ายสุดก่อน) — ว่างถ้าติดกัน/ย้อน/off-timeline. */
    fun OrderRequest.stepsBetween(to: OrderRequestStatus): List<OrderRequestStatus> {
        val list = steps()
        val cur = list.indexOf(status)
        val target = list.indexOf(to)
        // Delivery example: Accepted to OutForDelivery gives [Preparing, ReadyForPickup].
        return if (cur >= 0 && target > cur + 1) list.subList(cur + 1, target) else emptyList()
    }

    /**
     * Undo ได้ไหม — entry ล่าสุดต้องเป็น transition ไป "status ปัจจุบัน" ที่ไม่ใช่ Undo,
     * ไม่ใช่ออเดอร์จาก external platform, มีเวลา และอยู่ภายใน [UNDO_WINDOW];
     * จาก Pending Undo ได้เฉพาะ Pending→Rejected; สถานะปัจจุบันไม่ใช่ Completed.
     */
    fun OrderRequest.canUndo(now: OffsetDateTime): Boolean {
        val last = statusHistory.lastOrNull() ?: return false
        if (!externalPlatform.isNullOrBlank()) return false
        if (last.to != status || last.isUndo) return false
        val at = last.at ?: return false
        // A gap of exactly 15 minutes still allows Undo; only a strictly longer gap blocks it.
        if (Duration.between(at, now) > UNDO_WINDOW) return false
        // From Pending, only a Pending→Rejected entry can be undone.
        if (last.from == OrderRequestStatus.Pending && last.to != OrderRequestStatus.Rejected) return false
        if (status == OrderRequestStatus.Completed) return false
        return true
    }
}
