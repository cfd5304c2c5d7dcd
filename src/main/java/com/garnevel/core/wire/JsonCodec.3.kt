package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.BundleDefinition
import com.garnevel.core.model.BundleSlot
import com.garnevel.core.model.BundleSlotOption
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderItem
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.KitchenOrderPriority
import com.garnevel.core.model.KitchenOrderStatus
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.SeatingOption
import com.garnevel.core.model.SeatingOptionKind
import com.garnevel.core.model.ServiceMode

import java.math.BigDecimal

object JsonCodec {
    /**
     * Exposed as a static field so Java callers use the same shared mapper instance.
     */
    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    fun decodeKitchenOrder(json: String): KitchenOrder {
        // Malformed JSON makes readTree throw a Jackson JsonProcessingException before any field
        // is read.
        val root = mapper.readTree(json)
        // Only KitchenOrderId is required: error() throws IllegalStateException. Other ids fall
        // back to EMPTY_UUID, and SentAt falls back to JSON_EPOCH_TIME.
        return KitchenOrder(
            kitchenOrderId = root.uuid("KitchenOrderId") ?: error("KitchenOrder.KitchenOrderId missing"),
            kitchenId = root.uuid("KitchenId") ?: EMPTY_UUID,
            ticketId = root.uuid("TicketId") ?: EMPTY_UUID,
            ticketNo = root.str("TicketNo") ?: "",
            callNo = root.str("CallNo"),
            tableNo = root.str("TableNo"),
            waiterName = root.str("WaiterName"),
            customerName = root.str("CustomerName"),
            // Unknown kind / service mode names fall back to the defaults
            kind = root.str("Kind")?.let { raw ->
                runCatching { KitchenOrderKind.valueOf(raw) }.getOrNull() ?: KitchenOrderKind.Normal
            } ?: KitchenOrderKind.Normal,
            serviceMode = root.str("ServiceMode")?.let { raw ->
                runCatching { ServiceMode.valueOf(raw) }.getOrNull() ?: ServiceMode.DineIn
            } ?: ServiceMode.DineIn,
            relatedKitchenOrderId = root.uuid("RelatedKitchenOrderId"),
            status = root.str("Status")?.let { KitchenOrderStatus.valueOf(it) } ?: KitchenOrderStatus.New,
            course = root.intOrNull("Course"),
            priority = root.str("Priority")?.let { KitchenOrderPriority.valueOf(it) } ?: KitchenOrderPriority.Normal,
            sentAt = root.odt("SentAt") ?: JSON_EPOCH_TIME,
            acceptedAt = root.odt("AcceptedAt"),
            completedAt = root.odt("CompletedAt"),
            notes = root.str("Notes"),
            items = root.kitchenOrderItems("Items")
        )
    }

    private fun putKitchenOrderItems(target: ObjectNode, name: String, items: List<KitchenOrderItem>) {
        val arr = target.putArray(name)
        for (it in items) {
            val obj = arr.addObject()
            obj.put("LineItemId", it.lineItemId.toString())
            obj.put("ProductId", it.productId.toString())
            obj.put("ProductName", it.productName)
            putDec(obj, "Quantity", it.quantity)
            putStr(obj, "Notes", it.notes)
            obj.put("IsCompleted", it.isCompleted)
            obj.putAddOns("Modifiers", it.modifiers)
        }
    }

    private fun JsonNode.kitchenOrderItems(name: String): List<KitchenOrderItem> {
        // A missing or non-array Items field yields an empty list, so items is never null.
        val array = field(name)?.let { when {
            it.isArray -> it
            else -> null
        } } ?: return listOf()
        return array.map { elem ->
            KitchenOrderItem(
                elem.uuid("LineItemId") ?: EMPTY_UUID,
                elem.uuid("ProductId") ?: EMPTY_UUID,
                elem.str("ProductName") ?: "",
                elem.dec("Quantity") ?: BigDecimal.ZERO,
                elem.str("Notes"),
                elem.bool("IsCompleted"),
                elem.addOns("Modifiers")
            )
        }
    }

    fun decodeSeatingOption(json: String): SeatingOption {
        val root = mapper.readTree(json)
        return SeatingOption(
            seatingOptionId = root.uuid("SeatingOptionId") ?: error("SeatingOption.SeatingOptionId missing"),
            storeId = root.uuid("StoreId"),
            kind = root.str("Kind")?.let { raw ->
                SeatingOptionKind.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
                    ?: raw.toIntOrNull()?.let { n -> SeatingOptionKind.entries.firstOrNull { it.cs == n } }
                    ?: SeatingOptionKind.Tag
            } ?: SeatingOptionKind.Tag,
            name = root.str("Name") ?: "",
            icon = root.str("Icon")?.takeIf { it.isNotBlank() },
            description = root.str("Description")?.takeIf { it.isNotBlank() },
            sortOrder = root.intOrNull("SortOrder") ?: 0,
            allowsQuantity = root.bool("AllowsQuantity"),
            isAlert = root.bool("IsAlert"),
            isDiscontinued = root.bool("IsDiscontinued")
        )
    }

    private fun putPortionPresets(target: ObjectNode, name: String, presets: List<PortionPreset>) {
        val arr = target.putArray(name)
        for (p in presets) {
            val obj = arr.addObject()
            obj.put("Label", p.label)
            putDec(obj, "Multiplier", p.multiplier)
            obj.put("IsDefault", p.isDefault)
            obj.put("SortOrder", p.sortOrder)
            // ConsumptionMultiplier is left out when null. The decoder reads the absent field back
            // as null, so null survives a round trip.
            p.consumptionMultiplier?.let { putDec(obj, "ConsumptionMultiplier", it) }
        }
    }

    private fun JsonNode.portionPresets(name: String): List<PortionPreset> {
        val array = field(name)?.let { when {
            it.isArray -> it
            else -> null
        } } ?: return listOf()
        return array.map { elem ->
            PortionPreset(
                label = elem.str("Label") ?: "",
                multiplier = elem.dec("Multiplier") ?: BigDecimal.ONE,
                isDefault = elem.bool("IsDefault"),
                sortOrder = elem.intOrNull("SortOrder") ?: 0,
                consumptionMultiplier = elem.dec("ConsumptionMultiplier")
            )
        }
    }

    private fun ObjectNode.putBundleDefinition(name: String, d: BundleDefinition) {
        // Slots and each Options array are always written, even when empty, so the decoder's
        // empty-list path is taken rather than its defaults.
        val slotsArr = putObject(name).putArray("Slots")
        for (slot in d.slots) {
            val slotObj = slotsArr.addObject()
            slotObj.put("Name", slot.name)
            slotObj.put("SortOrder", slot.sortOrder)
            slotObj.put("MinQuantity", slot.minQuantity)
            slotObj.put("MaxQuantity", slot.maxQuantity)
            slotObj.put("IsRequired", slot.isRequired)
            val optsArr = slotObj.putArray("Options")
            for (opt in slot.options) {
                val optObj = optsArr.addObject()
                optObj.put("ProductId", opt.productId.toString())
                optObj.put("ProductName", opt.productName)
                optObj.put("ProductCode", opt.productCode)
                optObj.put("IsDefault", opt.isDefault)
                putDec(optObj, "PriceAdjustment", opt.priceAdjustment)
            }
        }
    }

    private fun JsonNode.bundleDefinition(name: String): BundleDefinition? {
        val src = field(name)?.let { when {
            it.isObject -> it
            else -> null
        } } ?: return null
        // A Bundle object with no Slots array decodes to an empty BundleDefinition(), while a
        // missing or non-object Bundle field returns null. Callers can tell "no bundle" from
        // "bundle with no slots".
        val slotsNode = src.field("Slots")?.let { when {
            it.isArray -> it
            else -> null
        } } ?: return BundleDefinition()
        val slots = slotsNode.map { slotElem ->
            val optsNode = slotElem.field("Options")?.let { when {
                it.isArray -> it
                else -> null
            } }
            // Missing or non-array Options give an empty list, never null.
            val options = optsNode?.map { optElem ->
                BundleSlotOption(
                    productId = optElem.uuid("ProductId") ?: EMPTY_UUID,
                    productName = optElem.str("ProductName") ?: "",
                    productCode = optElem.str("ProductCode") ?: "",
                    priceAdjustment = optElem.dec("PriceAdjustment") ?: BigDecimal.ZERO,
                    isDefault = optElem.bool("IsDefault")
                )
            } ?: listOf()
            // Absent slot bounds default to exactly one pick (min 1, max 1), and IsRequired
            // defaults to true. A bare slot therefore still demands one choice.
            BundleSlot(
                name = slotElem.str("Name") ?: "",
                sortOrder = slotElem.intOrNull("SortOrder") ?: 0,
                minQuantity = slotElem.intOrNull("MinQuantity") ?: 1,
                maxQuantity = slotElem.intOrNull("MaxQuantity") ?: 1,
                isRequired = slotElem.bool("IsRequired", true),
                options = options
            )
        }
        return BundleDefinition(slots)
    }

    /** Serialize an Employee to JSON. */
    fun encodeEmployee(e: Employee): String {
        val obj = mapper.createObjectNode()
        obj.put("EmployeeId", e.employeeId.toString())
        putStr(obj, "No", e.no)
        obj.put("IsWaiter", e.isWaiter)
        obj.put("IsCashier", e.isCashier)
        obj.put("Name", e.name)
        obj.put("Pin", e.pin)
        obj.put("IsDiscontinued", e.isDiscontinued)
        obj.put("IsSupervisor", e.isSupervisor)
        putGuid(obj, "StoreId", e.storeId)
        obj.put("IsServiceProvider", e.isServiceProvider)
        obj.put("IsTechnician", e.isTechnician)
        // ServiceSkills is always written as an array, empty when the employee has none.
        val skillsArr = obj.putArray("ServiceSkills")
        e.serviceSkills.forEach { skillsArr.add(it) }
        obj.put("IsPharmacist", e.isPharmacist)
        obj.put("PharmacistLicenseNo", e.pharmacistLicenseNo)
        obj.put("EnabledDiscount", e.enabledDiscount)
        obj.put("DiscountLimit", e.discountLimit)
        obj.put("MaxDiscountPercentage", e.maxDiscountPercentage)
        obj.put("DiscountPeriodCount", e.discountPeriodCount)
        obj.put("DiscountPeriodUnit", e.discountPeriodUnit)
        obj.put("DiscountName", e.discountName)
        obj.put("CanEditMemberName", e.canEditMemberName)
        obj.put("IsAdministrator", e.isAdministrator)
        obj.put("IsBackoffice", e.isBackoffice)
        return mapper.writeValueAsString(obj)
    }

}
