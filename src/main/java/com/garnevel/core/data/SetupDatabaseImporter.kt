/*
 * Copies a setup database into the local stores, one table at a time. Each row is decoded from
 * JSON with JsonCodec and written to the matching store, and every section runs inside one
 * db.transaction block. The seven stores without defaults are always filled, while each nullable
 * store's section is skipped when that store is null. Each table is handled in one of three ways:
 * upsert only, upsert then prune ids that were not seen, or full replace with the decoded rows.
 * The counts of decoded rows go into a SetupImportSummary, and onProgress reports the product
 * count as it grows and once more at the end.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Category
import com.garnevel.core.model.LoyaltyEarnRule
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.StaffSchedule
import com.garnevel.core.model.Tax
import com.garnevel.core.model.UpsellPairing
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Imports a setup database into the local stores.
 */
class SetupDatabaseImporter(
    private val db: GarneVelDatabase,
    private val productStore: ProductStore,
    private val customerStore: CustomerStore,
    private val employeeStore: EmployeeStore,
    private val varianceStore: VarianceStore,
    private val addOnStore: AddOnStore,
    private val pricingStore: PricingStore,
    private val paymentTypeStore: PaymentTypeStore? = null,
    private val posDeviceStore: PosDeviceStore? = null,
    private val settingStore: SettingStore? = null,
    private val couponStore: CouponStore? = null,
    private val promotionStore: PromotionStore? = null,
    private val loyaltyProgramStore: LoyaltyProgramStore? = null,
    private val tillStockStore: TillStockStore? = null,
    private val inventoryLotStore: InventoryLotStore? = null,
    private val drugLabelStore: DrugLabelStore? = null,
    private val drugInteractionStore: DrugInteractionStore? = null,
    private val patientClinicalStore: PatientClinicalStore? = null,
    private val vehicleStore: VehicleStore? = null,
    private val serviceDefinitionStore: ServiceDefinitionStore? = null,
    private val serviceIntervalStore: ServiceIntervalStore? = null,
    private val commissionRuleStore: CommissionRuleStore? = null,
    private val storeInfoStore: StoreInfoStore? = null,
    private val goldRateStore: GoldRateStore? = null,
    private val buffetPackageStore: BuffetPackageStore? = null,
    private val buffetGuestCategoryStore: BuffetGuestCategoryStore? = null,
    private val buffetPricingRuleStore: BuffetPricingRuleStore? = null,
    private val buffetHolidayStore: BuffetHolidayStore? = null,
    private val upsellPairingStore: UpsellPairingStore? = null,
    private val servicePackageStore: ServicePackageStore? = null,
    private val appointmentPolicyStore: AppointmentPolicyStore? = null,
    private val serviceAppointmentStore: ServiceAppointmentStore? = null,
    private val customerPackageBalanceStore: CustomerPackageBalanceStore? = null,
    private val taxStore: TaxStore? = null,
    private val loyaltyEarnRuleStore: LoyaltyEarnRuleStore? = null,
    private val categoryStore: CategoryStore? = null,
    private val packageWalletEntryStore: PackageWalletEntryStore? = null,
    private val appointmentDepositStore: AppointmentDepositStore? = null,
    private val staffScheduleStore: StaffScheduleStore? = null,
    private val commissionRecordStore: CommissionRecordStore? = null,
) {
    // Reads each entity table by name through reader.read, whose return value is used as the
    // number of rows read, for example in the prune guards and in the employee roster check. Only
    // rows that decode are counted. A row that fails to decode is skipped and does not stop the
    // import, but an exception thrown by a store call is not caught here.
    fun import(
        reader: SetupDbReader,
        onProgress: (imported: Int) -> Unit = {},
    ): SetupImportSummary {
        // Each counter feeds one field of the summary. Several counters add up more than one
        // table: catalogs covers six pricing tables, pharmacyRecords covers five,
        // vehicleServiceRecords covers five and packageAppointmentRecords covers seven.
        var products = 0
        var customers = 0
        var employees = 0
        var variances = 0
        var addOns = 0
        var catalogs = 0
        var paymentTypes = 0
        var posDevices = 0
        var settings = 0
        var coupons = 0
        var promotions = 0
        var loyaltyPrograms = 0
        var loyaltyEarnRules = 0
        var pharmacyRecords = 0
        var vehicleServiceRecords = 0
        var goldRates = 0
        var buffetRecords = 0
        var upsellPairings = 0
        var packageAppointmentRecords = 0
        var taxes = 0
        var categories = 0
        var returnedReceipts = 0
        // Every section below runs in this block, in the order written. The final progress call
        // and the summary come only after the block returns.
        db.transaction {
            // Returned receipts; rows that fail to decode are skipped.
            val receiptStore = ReturnedReceiptStore(db)
            // Receipts are only upserted and never pruned, so local receipts that are missing from
            // the setup data stay in place.
            reader.read("ReturnedReceipt") { _, json ->
                decode { JsonCodec.decodeReturnedReceipt(json) }?.let {
                    receiptStore.upsert(it); returnedReceipts++
                }
            }

            // Products; rows that fail to decode keep their id so they are not pruned.
            val productIds = hashSetOf<UUID>()
            // Holds the ids of product rows whose decode threw. These ids join the keep set so a
            // corrupt row does not delete the local copy of that product.
            val unreadableProductIds = hashSetOf<UUID>()
            // There are three outcomes per row. A decoded product is upserted and kept. A row that
            // decodes cleanly to null adds no id, so the prune can remove it. A row whose decode
            // throws keeps its id, as long as the reader's id parses as a UUID.
            val readProducts = reader.read("Product") { id, json ->
                when (val outcome = runCatching { JsonCodec.decodeActiveProductOrNull(json) }) {
                    else -> outcome.getOrNull().let { product ->
                        if (product != null) {
                            productStore.upsert(product)
                            productIds += product.productId
                            // Progress fires at every multiple of 200 decoded products (200, 400,
                            // …), not for each row.
                            products++
                            if (products % 200 == 0) onProgress(products)
                        } else if (outcome.isFailure) {
                            // If the reader's id is not a valid UUID, nothing is added. That
                            // product is then treated like one that was not seen.
                            runCatching { UUID.fromString(id) }.getOrNull()?.let(unreadableProductIds::add)
                        }
                    }
                }
            }
            // The keep set is the union of the decoded ids and the unreadable ids. The read result
            // is passed to the store with no guard here, unlike the customer and employee prunes.
            productStore.pruneMissing(productIds + unreadableProductIds, readProducts)

            // Customers: prune only when rows were read; ids still queued in the outbox are kept.
            val queuedCustomers = MessageOutbox(db)
            val customerIds = hashSetOf<UUID>()
            // A customer whose decode fails still adds its id through the elvis branch, so it is
            // not pruned. The let block ends in customers++, which is never null, so a successful
            // row never reaches the elvis branch.
            val readCustomers = reader.read("Customer") { id, json ->
                decode { JsonCodec.decodeCustomer(json) }?.let {
                    customerStore.upsert(it); customerIds += it.customerId; customers++
                } ?: runCatching { UUID.fromString(id) }.getOrNull()
                    ?.let(customerIds::add)
            }
            // With zero rows read, whether the table is empty or absent, no prune happens and
            // every local customer stays.
            if (readCustomers > 0) {
                // Ids still pending in the outbox under "Customer" are added to the keep set.
                // Records created locally but not yet sent therefore survive a setup import.
                customerStore.pruneMissing(
                    customerIds + queuedCustomers.pendingUuids("Customer"),
                )
            }

            // Employees
            employeeStore.beginRosterRefresh()
            // beginRosterRefresh is called before any employee row is read. markRosterComplete,
            // below, can only follow it.
            val employeeIds = hashSetOf<UUID>()
            // Same rule as for customers. An undecodable row keeps its id, and a successful row
            // never reaches the elvis branch.
            val readEmployees = reader.read("Employee") { id, json ->
                decode { JsonCodec.decodeEmployee(json) }?.let {
                    employeeStore.upsert(it); employeeIds += it.employeeId; employees++
                } ?: runCatching { UUID.fromString(id) }.getOrNull()?.let(employeeIds::add)
            }
            // Keeps ids read from the setup data plus ids queued in the outbox under "Employee".
            // The prune is skipped when no rows were read.
            if (readEmployees > 0) {
                employeeStore.pruneMissing(
                    employeeIds + queuedCustomers.pendingUuids("Employee"),
                )
            }
            // The roster is marked complete only when every row read also decoded. For example, 12
            // rows read and 12 decoded marks it complete, 12 read and 11 decoded does not, and 0
            // read never does.
            if (readEmployees > 0 && readEmployees == employees) {
                employeeStore.markRosterComplete()
            }

            // Payment types
            paymentTypeStore?.let { store ->
                val ids = mutableListOf<String>()
                // Payment type ids are collected as strings. Rows that fail to decode add no id.
                reader.read("PaymentType") { _, json ->
                    decode { JsonCodec.decodePaymentType(json) }?.let {
                        store.upsert(it); ids += it.paymentTypeId.toString(); paymentTypes++
                    }
                }
                // The prune runs even when nothing was read, so in that case an empty list is
                // passed to the store.
                store.pruneMissing(ids)
            }

            // POS device
            posDeviceStore?.let { store ->
                reader.read("PosDevice") { _, json ->
                    decode { JsonCodec.decodePosDevice(json) }?.let {
                        // Only decoded devices are stored and counted. Rows that fail to decode
                        // change nothing.
                        store.upsert(it)
                        // Copies each device's till stock flag into tillStockStore, keyed by
                        // posDeviceId. This step is skipped when that store is null.
                        tillStockStore?.setTillStockControlEnabled(
                            it.posDeviceId,
                            it.enableTillStockControl,
                        )
                        posDevices++
                    }
                }
            }

            // Settings
            settingStore?.let { store ->
                reader.read("Setting") { _, json ->
                    decode { JsonCodec.decodeSetting(json) }?.let {
                        // Settings are upserted only. Settings that are missing from the setup
                        // data are not removed.
                        store.upsert(it); settings++
                    }
                }
            }

            // Coupons
            couponStore?.let { store ->
                reader.read("Coupon") { _, json ->
                    decode { JsonCodec.decodeCoupon(json) }?.let {
                        // Coupons are upserted only and never pruned.
                        store.upsert(it); coupons++
                    }
                }
            }

            // Promotions — full-replace
            promotionStore?.let { store ->
                val promos = mutableListOf<Promotion>()
                // Decoded rows are gathered first and written in one replaceAll call, so a table
                // with no decodable rows hands an empty list to the store.
                reader.read("Promotion") { _, json ->
                    decode { JsonCodec.decodePromotion(json) }?.let { promos += it }
                }
                store.replaceAll(promos)
                // The count is the number of rows handed to replaceAll, not the number of rows
                // read.
                promotions = promos.size
            }

            // Loyalty program
            loyaltyProgramStore?.let { store ->
                reader.read("LoyaltyProgram") { _, json ->
                    decode { JsonCodec.decodeLoyaltyProgram(json) }?.let {
                        // Loyalty programs are upserted only, unlike the earn rules below, which
                        // are replaced.
                        store.upsert(it); loyaltyPrograms++
                    }
                }
            }

            // Loyalty earn rules — full-replace
            loyaltyEarnRuleStore?.let { store ->
                val rules = mutableListOf<LoyaltyEarnRule>()
                // Earn rules use the same gather-then-replaceAll pattern as promotions.
                reader.read("LoyaltyEarnRule") { _, json ->
                    decode { JsonCodec.decodeLoyaltyEarnRule(json) }?.let { rules += it }
                }
                // The stored rule set becomes exactly the decoded rules. Any rule that fails to
                // decode is absent afterwards.
                store.replaceAll(rules)
                loyaltyEarnRules = rules.size
            }

            // Gold rates
            goldRateStore?.let { store ->
                reader.read("GoldRate") { _, json ->
                    decode { JsonCodec.decodeGoldRate(json) }?.let {
                        // Gold rates are upserted only, with no prune.
                        store.upsert(it); goldRates++
                    }
                }
            }

            // Tax catalogue — full-replace
            taxStore?.let { store ->
                val taxRows = mutableListOf<Tax>()
                // Taxes are gathered and then replaced as a whole. Only decoded rows are in the
                // list.
                reader.read("Tax") { _, json ->
                    decode { JsonCodec.decodeTax(json) }?.let { taxRows += it }
                }
                store.replaceAll(taxRows)
                taxes = taxRows.size
            }

            // Category directory — full-replace
            categoryStore?.let { store ->
                val rows = mutableListOf<Category>()
                // Categories are gathered and then replaced as a whole, with the same empty-list
                // behaviour as promotions.
                reader.read("Category") { _, json ->
                    decode { JsonCodec.decodeCategory(json) }?.let { rows += it }
                }
                store.replaceAll(rows)
                categories = rows.size
            }

            // Variances
            reader.read("Variance") { _, json ->
                decode { JsonCodec.decodeVariance(json) }?.let {
                    // The variance, add-on and pricing stores are not nullable, so these sections
                    // always run.
                    varianceStore.upsert(it); variances++
                }
            }

            // AddOns
            reader.read("AddOn") { _, json ->
                decode { JsonCodec.decodeAddOn(json) }?.let {
                    // Add-ons are upserted only and never pruned.
                    addOnStore.upsert(it); addOns++
                }
            }

            // Pricing catalogs
            reader.read("Catalog") { _, json ->
                decode { JsonCodec.decodeCatalog(json) }?.let {
                    // All six pricing tables add to the same counter. For example, 2 catalogs and
                    // 10 prices give catalogs = 12.
                    pricingStore.upsertCatalog(it); catalogs++
                }
            }
            // Product-catalog rows are upserted through the same pricing store as catalogs.
            reader.read("ProductCatalog") { _, json ->
                decode { JsonCodec.decodeProductCatalog(json) }?.let {
                    pricingStore.upsertProductCatalog(it); catalogs++
                }
            }
            // Pricing tiers add to catalogs like the other pricing tables.
            reader.read("PricingTier") { _, json ->
                decode { JsonCodec.decodePricingTier(json) }?.let {
                    pricingStore.upsertPricingTier(it); catalogs++
                }
            }
            // Price rows are upserted into the pricing store and counted in catalogs.
            reader.read("Price") { _, json ->
                decode { JsonCodec.decodePrice(json) }?.let {
                    pricingStore.upsertPrice(it); catalogs++
                }
            }
            // Membership tiers are handled by the pricing store and counted in catalogs.
            reader.read("MembershipTier") { _, json ->
                decode { JsonCodec.decodeMembershipTier(json) }?.let {
                    pricingStore.upsertMembershipTier(it); catalogs++
                }
            }
            // Insurance panels are the last pricing table and are also counted in catalogs.
            reader.read("InsurancePanel") { _, json ->
                decode { JsonCodec.decodeInsurancePanel(json) }?.let {
                    pricingStore.upsertInsurancePanel(it); catalogs++
                }
            }

            // Pharmacy: inventory lots, drug labels, interactions and patient clinical data.
            // Lots are pruned only when rows were read or the table is present.
            inventoryLotStore?.let { store ->
                val ids = hashSetOf<UUID>()
                // Like customers, an undecodable lot keeps its parsed id. A successful row ends in
                // pharmacyRecords++, so it never reaches the elvis branch.
                val readLots = reader.read("InventoryLot") { id, json ->
                    decode { JsonCodec.decodeInventoryLot(json) }?.let {
                        store.upsert(it); ids += it.inventoryLotId; pharmacyRecords++
                    } ?: runCatching { UUID.fromString(id) }.getOrNull()?.let(ids::add)
                }
                // The flag is true when any row was read or the table exists. An empty
                // InventoryLot table gives readLots 0 but hasTable true, so the flag is still
                // true.
                store.pruneMissing(ids, readLots > 0 || reader.hasTable("InventoryLot"))
            }
            // Drug labels are upserted only and counted in pharmacyRecords.
            drugLabelStore?.let { store ->
                reader.read("DrugLabel") { _, json ->
                    decode { JsonCodec.decodeDrugLabel(json) }?.let {
                        // A failed decode adds neither a label nor a count.
                        store.upsert(it); pharmacyRecords++
                    }
                }
            }
            // Drug interactions are upserted only and counted in pharmacyRecords.
            drugInteractionStore?.let { store ->
                reader.read("DrugInteraction") { _, json ->
                    decode { JsonCodec.decodeDrugInteraction(json) }?.let {
                        // Only decoded interactions are counted.
                        store.upsert(it); pharmacyRecords++
                    }
                }
            }
            // Allergies and medications both add to pharmacyRecords. Only allergies are upserted
            // with drained = true.
            patientClinicalStore?.let { store ->
                reader.read("PatientAllergy") { _, json ->
                    decode { JsonCodec.decodePatientAllergy(json) }?.let {
                        // drained = true is passed only for allergies. Medications below use the
                        // store's default.
                        store.upsertAllergy(it, drained = true); pharmacyRecords++
                    }
                }
                reader.read("PatientMedication") { _, json ->
                    decode { JsonCodec.decodePatientMedication(json) }?.let {
                        // Each decoded medication adds 1 to pharmacyRecords.
                        store.upsertMedication(it); pharmacyRecords++
                    }
                }
            }

            // Vehicle service
            vehicleStore?.let { store ->
                reader.read("Vehicle") { _, json ->
                    decode { JsonCodec.decodeVehicle(json) }?.let {
                        // Vehicles are upserted with drained = true. The other vehicle-service
                        // tables do not pass this flag.
                        store.upsert(it, drained = true); vehicleServiceRecords++
                    }
                }
            }
            // Service definitions are counted in vehicleServiceRecords.
            serviceDefinitionStore?.let { store ->
                reader.read("ServiceDefinition") { _, json ->
                    decode { JsonCodec.decodeServiceDefinition(json) }?.let {
                        // Service definitions are upserted only, with no prune.
                        store.upsert(it); vehicleServiceRecords++
                    }
                }
            }
            // Service intervals share the vehicleServiceRecords counter.
            serviceIntervalStore?.let { store ->
                reader.read("ServiceInterval") { _, json ->
                    decode { JsonCodec.decodeServiceInterval(json) }?.let {
                        // A failed decode adds neither an interval nor a count.
                        store.upsert(it); vehicleServiceRecords++
                    }
                }
            }
            // Commission rules are also counted under vehicleServiceRecords.
            commissionRuleStore?.let { store ->
                reader.read("CommissionRule") { _, json ->
                    decode { JsonCodec.decodeCommissionRule(json) }?.let {
                        // Commission rules are upserted only.
                        store.upsert(it); vehicleServiceRecords++
                    }
                }
            }
            // Rows come from the "Store" table through storeInfoStore and are counted in
            // vehicleServiceRecords.
            storeInfoStore?.let { store ->
                reader.read("Store") { _, json ->
                    decode { JsonCodec.decodeStore(json) }?.let {
                        // Each decoded store row adds 1 to vehicleServiceRecords.
                        store.upsert(it); vehicleServiceRecords++
                    }
                }
            }

            // Service packages start the group counted in packageAppointmentRecords.
            servicePackageStore?.let { store ->
                reader.read("ServicePackage") { _, json ->
                    decode { JsonCodec.decodeServicePackage(json) }?.let {
                        // Service packages are upserted only.
                        store.upsert(it); packageAppointmentRecords++
                    }
                }
            }
            // Appointment policies are upserted only and counted in packageAppointmentRecords.
            appointmentPolicyStore?.let { store ->
                reader.read("AppointmentPolicy") { _, json ->
                    decode { JsonCodec.decodeAppointmentPolicy(json) }?.let {
                        // A failed decode adds neither a policy nor a count.
                        store.upsert(it); packageAppointmentRecords++
                    }
                }
            }
            // Each appointment is upserted with drained = true.
            serviceAppointmentStore?.let { store ->
                reader.read("ServiceAppointment") { _, json ->
                    decode { JsonCodec.decodeServiceAppointment(json) }?.let {
                        // Mark the ingested row as synced.
                        store.upsert(it, drained = true); packageAppointmentRecords++
                    }
                }
            }
            // Package balances are also upserted with drained = true.
            customerPackageBalanceStore?.let { store ->
                reader.read("CustomerPackageBalance") { _, json ->
                    decode { JsonCodec.decodeCustomerPackageBalance(json) }?.let {
                        // Each decoded balance adds 1 to packageAppointmentRecords.
                        store.upsert(it, drained = true); packageAppointmentRecords++
                    }
                }
            }
            // Package wallet ledger — pulled entries.
            packageWalletEntryStore?.let { store ->
                reader.read("PackageWalletEntry") { _, json ->
                    decode { JsonCodec.decodePackageWalletEntry(json) }?.let {
                        // Wallet entries go through upsertPulled rather than upsert.
                        store.upsertPulled(it); packageAppointmentRecords++
                    }
                }
            }
            // Deposit ledger — pulled entries, as for the package wallet.
            appointmentDepositStore?.let { store ->
                reader.read("AppointmentDeposit") { _, json ->
                    decode { JsonCodec.decodeAppointmentDeposit(json) }?.let {
                        // Deposits go through upsertPulled and are counted in
                        // packageAppointmentRecords.
                        store.upsertPulled(it); packageAppointmentRecords++
                    }
                }
            }
            // Staff shift rosters — full-replace like promotions.
            staffScheduleStore?.let { store ->
                val rows = mutableListOf<StaffSchedule>()
                // Staff schedules are gathered and then replaced as a whole.
                reader.read("StaffSchedule") { _, json ->
                    decode { JsonCodec.decodeStaffSchedule(json) }?.let { rows += it }
                }
                // The stored schedules become exactly the decoded rows. An empty table replaces
                // them with an empty list.
                store.replaceAll(rows)
                // This uses += rather than =, because the counter already holds the earlier
                // package and appointment tables.
                packageAppointmentRecords += rows.size
            }
            // Commission ledger — pulled entries.
            commissionRecordStore?.let { store ->
                reader.read("CommissionRecord") { _, json ->
                    decode { JsonCodec.decodeCommissionRecord(json) }?.let {
                        // Commission records go through upsertPulled and are counted in
                        // packageAppointmentRecords.
                        store.upsertPulled(it); packageAppointmentRecords++
                    }
                }
            }

            // Buffet: packages, guest categories, pricing rules and holidays.
            buffetPackageStore?.let { store ->
                reader.read("BuffetPackage") { _, json ->
                    decode { JsonCodec.decodeBuffetPackage(json) }?.let {
                        // Buffet packages are upserted only and counted in buffetRecords.
                        store.upsert(it); buffetRecords++
                    }
                }
            }
            // Guest categories share the buffetRecords counter.
            buffetGuestCategoryStore?.let { store ->
                reader.read("BuffetGuestCategory") { _, json ->
                    decode { JsonCodec.decodeBuffetGuestCategory(json) }?.let {
                        // Buffet guest categories are upserted only, with no prune.
                        store.upsert(it); buffetRecords++
                    }
                }
            }
            // Pricing rules are counted in buffetRecords.
            buffetPricingRuleStore?.let { store ->
                reader.read("BuffetPricingRule") { _, json ->
                    decode { JsonCodec.decodeBuffetPricingRule(json) }?.let {
                        // A failed decode adds neither a rule nor a count.
                        store.upsert(it); buffetRecords++
                    }
                }
            }
            // Holidays are the last of the four buffet tables.
            buffetHolidayStore?.let { store ->
                reader.read("BuffetHoliday") { _, json ->
                    decode { JsonCodec.decodeBuffetHoliday(json) }?.let {
                        // Each decoded holiday adds 1 to buffetRecords.
                        store.upsert(it); buffetRecords++
                    }
                }
            }

            // Upsell pairings — full-replace.
            upsellPairingStore?.let { store ->
                val pairings = mutableListOf<UpsellPairing>()
                // Pairings are gathered and then replaced as a whole.
                reader.read("UpsellPairing") { _, json ->
                    decode { JsonCodec.decodeUpsellPairing(json) }?.let { pairings += it }
                }
                // The stored pairings become exactly the decoded rows. Any pairing that fails to
                // decode is absent afterwards.
                store.replaceAll(pairings)
                // This is the last step inside the transaction.
                upsellPairings = pairings.size
            }
        }

        // Reports the final product total once more after the transaction. For example, 450
        // products gives calls of 200, 400 and then 450. A total of exactly 400 reports 400 twice.
        onProgress(products)
        // The arguments are positional, so their order must match SetupImportSummary's parameter
        // order. Reordering them would silently swap counts.
        return SetupImportSummary(
            products, customers, employees, variances, addOns, catalogs,
            paymentTypes, posDevices, settings, coupons, promotions, loyaltyPrograms,
            loyaltyEarnRules, pharmacyRecords, vehicleServiceRecords, goldRates, buffetRecords,
            upsellPairings, packageAppointmentRecords, taxes, categories, returnedReceipts,
        )
    }

    // Entity ids still queued for sending, parsed as UUIDs; unparsable ids are skipped.
    private fun MessageOutbox.pendingUuids(entity: String): Set<UUID> =
        pendingEntityIds(entity).mapNotNull {
            // Outbox ids that do not parse as UUIDs are dropped, so they give no protection from
            // the prune.
            runCatching { UUID.fromString(it) }.getOrNull()
        }.toSet()

    // Any exception thrown by the block becomes null. Callers treat null as a skipped row, or,
    // where the elvis branch follows, as an unreadable row whose id is kept.
    private inline fun <T> decode(block: () -> T): T? = runCatching(block).getOrNull()
}
