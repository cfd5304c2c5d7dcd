package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterRole
import com.garnevel.core.model.Product
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.core.model.Variance

/**
 * Jackson-backed JSON codec for the wire format. Each `encodeX` writes an
 * entity as a JSON object; each `decodeX` reads it back and fails when the
 * entity's id is missing.
 */
object JsonCodec {

    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    // ─────────────────────────────────────────────────────────────────────
    // Active-product filter
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Decode a Product and return it only when the row is still active (not
     * discontinued and not trashed). Returns null otherwise.
     */
    @Throws(JsonProcessingException::class)
    fun decodeActiveProductOrNull(json: String): Product? {
        // The JSON is parsed here and again inside decodeProduct, so the flags can be checked
        // before the full decode. An inactive row returns null even when decodeProduct would throw
        // on it, for example when its id is missing.
        val n = mapper.readTree(json)
        // A missing flag reads as false, so rows that omit either flag count as active.
        val discontinued = n.path("IsDiscontinued").asBoolean(false)
        val trashed = n.path("IsTrashed").asBoolean(false)
        return if (discontinued || trashed) null else decodeProduct(json)
    }

    // ─────────────────────────────────────────────────────────────────────
    // Variance
    // ─────────────────────────────────────────────────────────────────────

    fun encodeVariance(v: Variance): String {
        val o = mapper.createObjectNode()
        // Ids are written as UUID strings. The decoders parse them with n.uuid and treat a missing
        // id as fatal.
        o.put("VarianceId", v.varianceId.toString())
        o.put("Name", v.name)
        o.put("Code", v.code)
        o.put("IsDiscontinued", v.isDiscontinued)
        o.put("SortOrder", v.sortOrder)
        return mapper.writeValueAsString(o)
    }

    /**
     * A missing VarianceId makes error() throw IllegalStateException. Every other field falls back
     * to a default: an empty string, false, or 0 for SortOrder.
     */
    fun decodeVariance(json: String): Variance {
        val n = mapper.readTree(json)
        return Variance(
            varianceId = n.uuid("VarianceId") ?: error("Variance.VarianceId missing"),
            name = n.str("Name").orEmpty(),
            code = n.str("Code").orEmpty(),
            isDiscontinued = n.bool("IsDiscontinued"),
            sortOrder = n.intOrNull("SortOrder") ?: 0,
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // AddOn
    // ─────────────────────────────────────────────────────────────────────

    fun encodeAddOn(a: AddOn): String {
        val o = mapper.createObjectNode()
        o.put("AddOnId", a.addOnId.toString())
        o.put("IsDiscontinued", a.isDiscontinued)
        o.put("Name", a.name)
        o.put("Code", a.code)
        o.putDec("Selling", a.selling)
        o.putStr("Description", a.description)
        o.putStr("TaxCode", a.taxCode)
        o.putGuid("TaxId", a.taxId)
        o.putSalesChannelPrices("ChannelPrices", a.channelPrices)
        return mapper.writeValueAsString(o)
    }

    fun decodeAddOn(json: String): AddOn {
        val n = mapper.readTree(json)
        return AddOn(
            addOnId = n.uuid("AddOnId") ?: error("AddOn.AddOnId missing"),
            isDiscontinued = n.bool("IsDiscontinued"),
            name = n.str("Name").orEmpty(),
            code = n.str("Code").orEmpty(),
            selling = n.dec("Selling"),
            description = n.str("Description"),
            taxCode = n.str("TaxCode"),
            taxId = n.uuid("TaxId") ?: EMPTY_UUID,
            channelPrices = n.salesChannelPrices("ChannelPrices"),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // DiningTable
    // ─────────────────────────────────────────────────────────────────────

    fun encodeDiningTable(t: DiningTable): String {
        val o = mapper.createObjectNode()
        o.put("DiningTableId", t.diningTableId.toString())
        o.putGuid("StoreId", t.storeId)
        o.put("No", t.no)
        o.putStr("Location", t.location)
        // Seating is written as JSON null when absent.
        if (t.seating == null) o.putNull("Seating") else o.put("Seating", t.seating)
        o.put("CanBeReserved", t.canBeReserved)
        o.putStr("Type", t.type)
        o.put("IsDiscontinued", t.isDiscontinued)
        return mapper.writeValueAsString(o)
    }

    fun decodeDiningTable(json: String): DiningTable {
        val n = mapper.readTree(json)
        return DiningTable(
            diningTableId = n.uuid("DiningTableId") ?: error("DiningTable.DiningTableId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            no = n.str("No").orEmpty(),
            location = n.str("Location"),
            seating = n.intOrNull("Seating"),
            canBeReserved = n.bool("CanBeReserved"),
            type = n.str("Type"),
            isDiscontinued = n.bool("IsDiscontinued"),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // TableSession
    // ─────────────────────────────────────────────────────────────────────

    fun encodeTableSession(s: TableSession): String {
        val o = mapper.createObjectNode()
        o.put("TableSessionId", s.tableSessionId.toString())
        o.putGuid("DiningTableId", s.diningTableId)
        // Written as the enum name and read back with valueOf in decodeTableSession, so the two
        // sides must use the same constant names.
        o.put("Status", s.status.name)
        o.putGuid("TicketId", s.ticketId)
        o.putGuid("TableReservationId", s.tableReservationId)
        o.putGuid("WaiterId", s.waiterId)
        o.putStr("WaiterName", s.waiterName)
        // Patrons, IsPrimaryTable and TimeLimitMinutes are always present in the output, written
        // as JSON null when absent. The decoder reads them back as nullable.
        if (s.patrons == null) o.putNull("Patrons") else o.put("Patrons", s.patrons)
        o.putOdt("Timestamp", s.timestamp)
        o.putStr("CallNo", s.callNo)
        o.putStr("Notes", s.notes)
        o.putGuid("TableGroupId", s.tableGroupId)
        if (s.isPrimaryTable == null) o.putNull("IsPrimaryTable") else o.put("IsPrimaryTable", s.isPrimaryTable)
        // GuestTags, Equipment and GuestCounts are always written, even when empty, so the output
        // holds [] or {} rather than omitting the key.
        val guestTags = o.putArray("GuestTags")
        for (tag in s.guestTags) guestTags.add(tag)
        val equipment = o.putObject("Equipment")
        for ((key, value) in s.equipment) equipment.put(key, value)
        o.putGuid("BuffetPackageId", s.buffetPackageId)
        if (s.timeLimitMinutes == null) o.putNull("TimeLimitMinutes") else o.put("TimeLimitMinutes", s.timeLimitMinutes)
        o.putOdt("SeatedAt", s.seatedAt)
        val guestCounts = o.putObject("GuestCounts")
        for ((key, value) in s.guestCounts) guestCounts.put(key, value)
        o.putOdt("OvertimeStartedAt", s.overtimeStartedAt)
        // Always written as a number. The decoder also turns a missing value into 0.
        o.put("OvertimeBlocksCharged", s.overtimeBlocksCharged)
        return mapper.writeValueAsString(o)
    }

    fun decodeTableSession(json: String): TableSession {
        val n = mapper.readTree(json)
        return TableSession(
            tableSessionId = n.uuid("TableSessionId") ?: error("TableSession.TableSessionId missing"),
            diningTableId = n.uuid("DiningTableId") ?: EMPTY_UUID,
            status = n.str("Status")?.let { TableSessionStatus.valueOf(it) } ?: TableSessionStatus.Available,
            ticketId = n.uuid("TicketId"),
            tableReservationId = n.uuid("TableReservationId"),
            waiterId = n.uuid("WaiterId"),
            waiterName = n.str("WaiterName"),
            patrons = n.intOrNull("Patrons"),
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            callNo = n.str("CallNo"),
            notes = n.str("Notes"),
            tableGroupId = n.uuid("TableGroupId"),
            isPrimaryTable = n.boolOrNull("IsPrimaryTable"),
            guestTags = n.strList("GuestTags"),
            equipment = n.intMap("Equipment"),
            buffetPackageId = n.uuid("BuffetPackageId"),
            timeLimitMinutes = n.intOrNull("TimeLimitMinutes"),
            seatedAt = n.odt("SeatedAt"),
            guestCounts = n.intMap("GuestCounts"),
            overtimeStartedAt = n.odt("OvertimeStartedAt"),
            overtimeBlocksCharged = n.intOrNull("OvertimeBlocksCharged") ?: 0,
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // Kitchen
    // ─────────────────────────────────────────────────────────────────────

    fun encodeKitchen(k: Kitchen): String {
        val o = mapper.createObjectNode()
        o.put("KitchenId", k.kitchenId.toString())
        o.putGuid("StoreId", k.storeId)
        o.put("Name", k.name)
        o.put("Code", k.code)
        o.putStr("KitchenType", k.kitchenType)
        o.put("IsDiscontinued", k.isDiscontinued)
        o.putGuid("PrinterDeviceId", k.printerDeviceId)
        return mapper.writeValueAsString(o)
    }

    fun decodeKitchen(json: String): Kitchen {
        val n = mapper.readTree(json)
        return Kitchen(
            kitchenId = n.uuid("KitchenId") ?: error("Kitchen.KitchenId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            name = n.str("Name").orEmpty(),
            code = n.str("Code").orEmpty(),
            kitchenType = n.str("KitchenType"),
            isDiscontinued = n.bool("IsDiscontinued"),
            printerDeviceId = n.uuid("PrinterDeviceId"),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // PrinterConfig
    // ─────────────────────────────────────────────────────────────────────

    fun encodePrinterConfig(p: PrinterConfig): String {
        val o = mapper.createObjectNode()
        o.put("PrinterConfigId", p.printerConfigId.toString())
        o.putGuid("PosDeviceId", p.posDeviceId)
        o.putGuid("StoreId", p.storeId)
        o.put("Name", p.name)
        o.put("Address", p.address)
        o.put("ConnectionType", p.connectionType.name)
        o.put("Role", p.role.name)
        o.put("IsDefault", p.isDefault)
        o.put("IsEnabled", p.isEnabled)
        o.put("CharactersPerLine", p.charactersPerLine)
        o.put("PaperSize", p.paperSize.name)
        return mapper.writeValueAsString(o)
    }

    fun decodePrinterConfig(json: String): PrinterConfig {
        val n = mapper.readTree(json)
        return PrinterConfig(
            printerConfigId = n.uuid("PrinterConfigId") ?: error("PrinterConfig.PrinterConfigId missing"),
            posDeviceId = n.uuid("PosDeviceId") ?: EMPTY_UUID,
            storeId = n.uuid("StoreId"),
            name = n.str("Name").orEmpty(),
            address = n.str("Address").orEmpty(),
            connectionType = n.str("ConnectionType")?.let { PrinterConnectionType.valueOf(it) } ?: PrinterConnectionType.Network,
            role = n.str("Role")?.let { PrinterRole.valueOf(it) } ?: PrinterRole.Receipt,
            isDefault = n.bool("IsDefault"),
            isEnabled = n.bool("IsEnabled"),
            charactersPerLine = n.intOrNull("CharactersPerLine") ?: 42,
            paperSize = enumOrFirst(n.str("PaperSize"), PaperSize.entries, PaperSize.Thermal80),
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // KitchenOrder
    // ─────────────────────────────────────────────────────────────────────

    fun encodeKitchenOrder(k: KitchenOrder): String {
        val o = mapper.createObjectNode()
        o.put("KitchenOrderId", k.kitchenOrderId.toString())
        o.putGuid("KitchenId", k.kitchenId)
        o.putGuid("TicketId", k.ticketId)
        o.put("TicketNo", k.ticketNo)
        o.putStr("CallNo", k.callNo)
        o.putStr("TableNo", k.tableNo)
        o.putStr("WaiterName", k.waiterName)
        o.putStr("CustomerName", k.customerName)
        // Kind, ServiceMode, Status and Priority are all stored by enum constant name, so renaming
        // a constant changes the wire format.
        o.put("Kind", k.kind.name)
        o.put("ServiceMode", k.serviceMode.name)
        o.putGuid("RelatedKitchenOrderId", k.relatedKitchenOrderId)
        o.put("Status", k.status.name)
        if (k.course == null) o.putNull("Course") else o.put("Course", k.course)
        o.put("Priority", k.priority.name)
        o.putOdt("SentAt", k.sentAt)
        o.putOdt("AcceptedAt", k.acceptedAt)
        o.putOdt("CompletedAt", k.completedAt)
        o.putStr("Notes", k.notes)
        o.putKitchenOrderItems("Items", k.items)
        return mapper.writeValueAsString(o)
    }

}
