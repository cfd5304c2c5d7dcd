/*
 * Stores each panel as JSON plus a 0/1 active flag, and reads back only active panels. Failures
 * are swallowed: writes drop silently and reads return empty.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.PricingMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.InsurancePanel
import com.garnevel.core.wire.JsonCodec

/**
 * Insurance-panel catalog mirror: panels stored as JSON with an isActive flag.
 */
class InsurancePanelStore(db: GarneVelDatabase) {

    private val q: PricingMirrorQueries = db.pricingMirrorQueries

    /**
     * Callers cannot tell whether the panel was stored.
     */
    fun upsert(p: InsurancePanel) = try {
        q.upsertInsurancePanel(
            id = p.insurancePanelId.toString(),
            json = JsonCodec.encodeInsurancePanel(p),
            isActive = if (p.isActive) 1L else 0L,
        )
    } catch (_: Throwable) {
    }

    /** Active panels, sorted by name. */
    fun active(): List<InsurancePanel> = try {
        q.selectAllActiveInsurancePanels().executeAsList()
            .map { JsonCodec.decodeInsurancePanel(it) }
            .sortedBy { it.name }
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Decodes every active panel just to count them, and yields 0 on a read failure.
     */
    fun count(): Long = active().size.toLong()
}
