package com.garnevel.core.data

import com.garnevel.core.data.db.PaymentTypeMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.PaymentType
import com.garnevel.core.wire.JsonCodec

/**
 * The local payment-type table. Holds the whole stored list ([all]); [tenders]
 * returns only the active non-financing payment types.
 */
class PaymentTypeStore(db: GarneVelDatabase) {
    private val q = db.paymentTypeMirrorQueries

    /**
     * Upsert a payment type, keyed on [PaymentType.paymentTypeId]. The JSON payload
     * is stored together with the code, name and discontinued flag (1/0) in their
     * own columns.
     */
    fun upsert(paymentType: PaymentType) {
        // No failure handling here. Encoding or database errors propagate to the caller.
        q.upsert(
            id = paymentType.paymentTypeId.toString(),
            json = JsonCodec.encodePaymentType(paymentType),
            code = paymentType.code,
            name = paymentType.name,
            isDiscontinued = if (paymentType.isDiscontinued) 1L else 0L,
        )
    }

    /** Every active payment type, regardless of kind. Empty if none. */
    fun active(): List<PaymentType> =
        q.selectActive().executeAsList().map { JsonCodec.decodePaymentType(it) }

    /** The tenders only: active, non-financing payment types. */
    fun tenders(): List<PaymentType> = active().filter { !it.isFinancing() }

    /** Every persisted payment type, active and discontinued. */
    fun all(): List<PaymentType> =
        q.selectAll().executeAsList().map { JsonCodec.decodePaymentType(it) }

    /** How many payment-type rows exist. */
    fun count(): Long = q.countAll().executeAsOne()

    /**
     * Drop every persisted row whose id is NOT in [keepIds]. A no-op with empty
     * [keepIds].
     */
    fun pruneMissing(keepIds: Collection<String>) {
        // An empty keep list returns before the query, so it can never delete every row.
        if (keepIds.isEmpty()) return
        // Rows are keyed by UUID.toString(), which is lowercase. keepIds must use that same string
        // form, or matching rows are deleted.
        q.deleteNotIn(keepIds.toList())
    }
}
