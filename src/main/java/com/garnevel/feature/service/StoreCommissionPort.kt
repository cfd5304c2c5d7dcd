/*
 * Adapts a commission record store to the commission port, and passes ticket lookups straight
 * through.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.CommissionRecordStore
import com.garnevel.core.model.CommissionRecord
import java.util.UUID

internal class StoreCommissionPort(private val records: CommissionRecordStore) : CommissionPort {
    override fun forTicket(ticketId: UUID): List<CommissionRecord> = records.forTicket(ticketId)
    /**
     * Returns the record that was passed in, not anything the store gives back.
     */
    override fun save(record: CommissionRecord): CommissionRecord {
        records.save(record)
        return record
    }
}
