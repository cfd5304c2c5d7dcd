/*
 * Stores alerts as JSON rows keyed by alert id and ticket id, and decodes them on read. Nothing
 * here catches failures, so query or decoding errors reach the caller. Draining takes a batch from
 * pending and passes its ids to markDrained.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.PharmacyMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.ClinicalAlert
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * The clinical-alert outbox: append [ClinicalAlert]s, list them for a
 * ticket, and hand out pending ones until they are marked drained.
 */
class ClinicalAlertStore(db: GarneVelDatabase) {

    private val q: PharmacyMirrorQueries = db.pharmacyMirrorQueries

    fun insert(alert: ClinicalAlert) {
        q.insertClinicalAlert(
            id = alert.clinicalAlertId.toString(),
            ticketId = alert.ticketId.toString(),
            json = JsonCodec.encodeClinicalAlert(alert),
        )
    }

    fun forTicket(ticketId: UUID): List<ClinicalAlert> =
        q.selectClinicalAlertsForTicket(ticketId.toString()).executeAsList()
            .map(JsonCodec::decodeClinicalAlert)

    /**
     * At most limit rows come back, 100 by default, so draining works in batches.
     */
    fun pending(limit: Long = 100): List<ClinicalAlert> =
        q.selectPendingClinicalAlerts(limit).executeAsList()
            .map(JsonCodec::decodeClinicalAlert)

    fun markDrained(ids: List<UUID>) {
        // An empty list returns without calling the query.
        if (ids.isEmpty()) return
        q.markClinicalAlertsDrained(ids.map { it.toString() })
    }

    fun count(): Long = q.countClinicalAlerts().executeAsOne()
}
