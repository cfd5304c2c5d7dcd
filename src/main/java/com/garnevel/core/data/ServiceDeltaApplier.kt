/*
 * Applies the service part of a sync delta response to the local stores, one entity type after
 * another. The entityNames list fixes both which entity types are read and in what order. A store
 * left null drops its entity type from that list, so that type's data in the delta is ignored. For
 * each entity present, decoded rows are upserted first and deleted ids are removed afterwards.
 */
package com.garnevel.core.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.wire.JsonCodec
import com.garnevel.core.wire.SyncDeltaResponse

/** Service-/Werkstatt-Entitäten des Service-Delta-Streams deterministisch anwenden. */
class ServiceDeltaApplier(
    private val appointments: ServiceAppointmentStore,
    private val packages: ServicePackageStore,
    private val policies: AppointmentPolicyStore,
    private val balances: CustomerPackageBalanceStore,
    // Optional — Aufrufstellen ohne Wallet-Entity bleiben kompatibel.
    private val walletEntries: PackageWalletEntryStore? = null,
    // Anzahlungsbelege optional.
    private val deposits: AppointmentDepositStore? = null,
    // Werkerterminpläne optional.
    private val schedules: StaffScheduleStore? = null,
    // Provisionsverdienste optional.
    private val commissions: CommissionRecordStore? = null,
    // Dienstleistungsdefinitionen optional.
    private val definitions: ServiceDefinitionStore? = null,
    // Provisionsregeln optional (Aufrufstellen ohne Regel-Entity bleiben kompatibel).
    private val commissionRules: CommissionRuleStore? = null,
) {
    /** Service-Entitäten, die dieser Applier aus dem Delta übernimmt; optionale nur mit vorhandenem Store. */
    val entityNames: List<String>
        get() = buildList {
            // Packages and policies come before appointments, and wallet entries before balances,
            // and apply writes them in this same order, so reordering these adds changes the write
            // order.
            add(SERVICE_PACKAGE)
            add(APPOINTMENT_POLICY)
            add(SERVICE_APPOINTMENT)
            if (walletEntries != null) add(PACKAGE_WALLET_ENTRY)
            add(CUSTOMER_PACKAGE_BALANCE)
            if (deposits != null) add(APPOINTMENT_DEPOSIT)
            if (schedules != null) add(STAFF_SCHEDULE)
            if (commissions != null) add(COMMISSION_RECORD)
            if (definitions != null) add(SERVICE_DEFINITION)
            if (commissionRules != null) add(COMMISSION_RULE)
        }

    /**
     * Decoding errors propagate out of apply, and no transaction is opened here, so entity types
     * and rows handled before the failing row stay written unless the caller wraps the call.
     */
    @Throws(JsonProcessingException::class)
    fun apply(delta: SyncDeltaResponse) {
        entityNames.forEach { name ->
            val entity = delta.entities[name] ?: return@forEach
            when (name) {
                // Deletes run after upserts, so an id that appears both as a row and in deletedIds
                // ends up removed.
                SERVICE_PACKAGE -> { entity.rows.forEach { packages.upsert(JsonCodec.decodeServicePackage(it.json)) }; entity.deletedIds.forEach { packages.delete(it) } }
                APPOINTMENT_POLICY -> { entity.rows.forEach { policies.upsert(JsonCodec.decodeAppointmentPolicy(it.json)) }; entity.deletedIds.forEach { policies.delete(it) } }
                // Appointments and balances are written with drained = true and removed through
                // deletePulled, unlike the plain upsert and delete used for packages and policies.
                SERVICE_APPOINTMENT -> { entity.rows.forEach { appointments.upsert(JsonCodec.decodeServiceAppointment(it.json), drained = true) }; entity.deletedIds.forEach { appointments.deletePulled(it) } }
                // The null check mainly yields a non-null local, because entityNames already
                // leaves this entity out when the store is null.
                PACKAGE_WALLET_ENTRY -> { val w = walletEntries ?: return@forEach
                    entity.rows.forEach { w.upsertPulled(JsonCodec.decodePackageWalletEntry(it.json)) }; entity.deletedIds.forEach { w.deletePulled(it) } }
                CUSTOMER_PACKAGE_BALANCE -> { entity.rows.forEach { balances.upsert(JsonCodec.decodeCustomerPackageBalance(it.json), drained = true) }; entity.deletedIds.forEach { balances.deletePulled(it) } }
                APPOINTMENT_DEPOSIT -> { val d = deposits ?: return@forEach
                    entity.rows.forEach { d.upsertPulled(JsonCodec.decodeAppointmentDeposit(it.json)) }; entity.deletedIds.forEach { d.deletePulled(it) } }
                STAFF_SCHEDULE -> { val s = schedules ?: return@forEach
                    entity.rows.forEach { s.upsert(JsonCodec.decodeStaffSchedule(it.json)) }; entity.deletedIds.forEach { s.delete(it) } }
                COMMISSION_RECORD -> { val c = commissions ?: return@forEach
                    entity.rows.forEach { c.upsertPulled(JsonCodec.decodeCommissionRecord(it.json)) }; entity.deletedIds.forEach { c.deletePulled(it) } }
                SERVICE_DEFINITION -> {
                    val d = definitions ?: return@forEach
                    // Decoding happens here, outside the store's guard, so a malformed row still
                    // throws, while a failing database write is silently dropped by the store.
                    entity.rows.forEach { d.upsert(JsonCodec.decodeServiceDefinition(it.json)) }
                    entity.deletedIds.forEach { d.delete(it) }
                }
                COMMISSION_RULE -> {
                    val cr = commissionRules ?: return@forEach
                    entity.rows.forEach { cr.upsert(JsonCodec.decodeCommissionRule(it.json)) }
                    entity.deletedIds.forEach { cr.delete(it) }
                }
            }
        }
    }

    companion object {
        /**
         * These strings must match the keys of delta.entities exactly, including case.
         */
        const val SERVICE_PACKAGE = "ServicePackage"
        const val APPOINTMENT_POLICY = "AppointmentPolicy"
        const val SERVICE_APPOINTMENT = "ServiceAppointment"
        const val CUSTOMER_PACKAGE_BALANCE = "CustomerPackageBalance"
        const val PACKAGE_WALLET_ENTRY = "PackageWalletEntry"
        const val APPOINTMENT_DEPOSIT = "AppointmentDeposit"
        const val STAFF_SCHEDULE = "StaffSchedule"
        const val COMMISSION_RECORD = "CommissionRecord"
        const val SERVICE_DEFINITION = "ServiceDefinition"
        const val COMMISSION_RULE = "CommissionRule"
    }
}
