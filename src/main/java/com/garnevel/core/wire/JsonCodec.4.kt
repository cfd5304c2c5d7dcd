package com.garnevel.core.wire

import com.garnevel.core.model.CashVarianceRule
import com.garnevel.core.model.Category
import com.garnevel.core.model.Employee
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentGatewayConfig
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Setting

import java.math.BigDecimal

object JsonCodec {

    // ---- Employee ----

    fun decodeEmployee(json: String): Employee {
        val n = mapper.readTree(json)
        // DiscountPeriodCount goes through intValueExact, which throws ArithmeticException on a
        // fractional or out-of-range value. For example, 1.5 throws while 2.0 gives 2. A missing
        // EmployeeId throws IllegalStateException rather than defaulting.
        return Employee(
            employeeId = uuid(n, "EmployeeId") ?: error("Employee.EmployeeId missing"),
            no = str(n, "No"),
            isWaiter = bool(n, "IsWaiter"),
            isCashier = bool(n, "IsCashier"),
            name = str(n, "Name") ?: "",
            pin = str(n, "Pin") ?: "",
            isDiscontinued = bool(n, "IsDiscontinued"),
            isSupervisor = bool(n, "IsSupervisor"),
            storeId = uuid(n, "StoreId") ?: com.garnevel.core.model.EMPTY_UUID,
            // Absent flags decode to false.
            isServiceProvider = bool(n, "IsServiceProvider"),
            isTechnician = bool(n, "IsTechnician"),
            serviceSkills = strList(n, "ServiceSkills"),
            // Pharmacist flag. Absent ⇒ false / null.
            isPharmacist = bool(n, "IsPharmacist"),
            pharmacistLicenseNo = str(n, "PharmacistLicenseNo"),
            // Discount & managerial permissions. Absent ⇒ false / null.
            // Decoders read the backend PascalCase keys.
            enabledDiscount = bool(n, "EnabledDiscount"),
            discountLimit = dec(n, "DiscountLimit"),
            maxDiscountPercentage = dec(n, "MaxDiscountPercentage"),
            discountPeriodCount = dec(n, "DiscountPeriodCount")?.intValueExact(),
            discountPeriodUnit = str(n, "DiscountPeriodUnit") ?: "Day",
            discountName = str(n, "DiscountName"),
            canEditMemberName = bool(n, "CanEditMemberName"),
            isAdministrator = bool(n, "IsAdministrator"),
            isBackoffice = bool(n, "IsBackoffice"),
        )
    }

    // ---- Category / Setting ----

    fun encodeCategory(c: Category): String {
        val n = mapper.createObjectNode()
        n.put("CategoryId", c.categoryId.toString())
        n.put("Name", c.name)
        n.put("Description", c.description)
        n.put("Color", c.color)
        n.put("ImageStoreId", c.imageStoreId)
        n.put("IconClass", c.iconClass)
        n.put("IsDiscontinued", c.isDiscontinued)
        n.put("KitchenType", c.kitchenType)
        // CostGroup goes out as its name ("Food"/"Drinks"/"OtherGoods");
        // a null value is written as JSON null.
        n.put("CostGroup", c.costGroup)
        // CostGroup is written as the stored text. The decoder also accepts the 0/1/2 ordinal
        // form, so both shapes round-trip to a name.
        return mapper.writeValueAsString(n)
    }

    fun decodeCategory(json: String): Category {
        val n = mapper.readTree(json)
        // `CostGroup` may arrive either as the enum name ("Food" / "Drinks" /
        // "OtherGoods") or as its numeric ordinal (0 / 1 / 2); both shapes are
        // accepted. Anything else (null, missing, unknown ordinal, blank text)
        // decodes to null = uncategorised.
        val costGroupNode = n.path("CostGroup")
        val costGroup: String? = when {
            costGroupNode.isTextual -> {
                val s = costGroupNode.asText()
                // Non-blank text is kept verbatim. It is not checked against the three known
                // names, so an unexpected name is stored as is.
                if (s.isBlank()) null else s
            }
            // isInt is true only for integer nodes that fit an int. A number like 1.0 or 2.5 falls
            // to the else branch and decodes to null. Textual digits such as "1" take the text
            // branch and are kept as the string "1", not mapped to a name.
            costGroupNode.isInt -> when (costGroupNode.asInt()) {
                0 -> "Food"
                1 -> "Drinks"
                2 -> "OtherGoods"
                else -> null
            }
            else -> null
        }
        // A missing CategoryId throws IllegalStateException. Every other field is optional.
        return Category(
            categoryId = uuid(n, "CategoryId") ?: error("Category.CategoryId missing"),
            name = str(n, "Name") ?: "",
            description = str(n, "Description"),
            color = str(n, "Color"),
            imageStoreId = str(n, "ImageStoreId"),
            iconClass = str(n, "IconClass"),
            isDiscontinued = bool(n, "IsDiscontinued"),
            kitchenType = str(n, "KitchenType"),
            costGroup = costGroup,
        )
    }


    fun decodeSetting(json: String): Setting {
        val n = mapper.readTree(json)
        // A missing SettingId throws. A missing Key becomes an empty string, so several such
        // settings would share the same key.
        return Setting(
            settingId = uuid(n, "SettingId") ?: error("Setting.SettingId missing"),
            key = str(n, "Key") ?: "",
            value = str(n, "Value"),
        )
    }

    // ---- Cash Variance Rule ----

    /**
     * Decodes the Cash Variance Rule JSON blob.
     *
     *  - null / blank / unparseable input yields a default [CashVarianceRule];
     *  - accepts both the PascalCase keys (`EnableCashVariance` /
     *    `CashVarianceTolerance` / `BlindCashCount`) and a camelCase variant.
     *
     * A missing key falls back to `true` for the flags and to
     * [CashVarianceRule.DEFAULT_TOLERANCE] for the tolerance, so a partial blob
     * still yields a fully-populated rule.
     */
    fun decodeCashVarianceRule(json: String?): CashVarianceRule {
        val raw = json
        // This check runs before parsing, so null or whitespace-only input returns the default
        // rule without touching the mapper.
        if (raw.isNullOrBlank()) return CashVarianceRule()
        // Malformed JSON is swallowed by runCatching and yields the default rule, so callers never
        // see a parse exception here.
        val n = runCatching { mapper.readTree(raw) }.getOrNull() ?: return CashVarianceRule()
        // The PascalCase key is read first. The camelCase key is only consulted when that lookup
        // yields null, so PascalCase wins when both are present.
        val enable: Boolean = boolOrNull(n, "EnableCashVariance") ?: boolOrNull(n, "enableCashVariance") ?: true
        val tolerance: BigDecimal = dec(n, "CashVarianceTolerance") ?: dec(n, "cashVarianceTolerance") ?: CashVarianceRule.DEFAULT_TOLERANCE
        val blind: Boolean = boolOrNull(n, "BlindCashCount") ?: boolOrNull(n, "blindCashCount") ?: true
        return CashVarianceRule(
            enableVariance = enable,
            tolerance = tolerance,
            blindCashCount = blind,
        )
    }

    // ---- PaymentType ----

    fun encodePaymentType(p: PaymentType): String {
        val n = mapper.createObjectNode()
        n.put("PaymentTypeId", p.paymentTypeId.toString())
        n.put("Code", p.code)
        n.put("Name", p.name)
        n.put("IsDiscontinued", p.isDiscontinued)
        putStr(n, "Color", p.color)
        putStr(n, "ImageStoreId", p.imageStoreId)
        putStr(n, "IconStoreId", p.iconStoreId)
        putStr(n, "IconClass", p.iconClass)
        n.put("AccountCode", p.accountCode)
        // The channel is written by enum name so that PaymentChannel.valueOf on decode accepts it.
        // Renaming an enum constant breaks round-tripping of stored JSON.
        n.put("PaymentChannel", p.paymentChannel.name)
        n.put("RequiresTerminal", p.requiresTerminal)
        n.put("IsAutoConfirm", p.isAutoConfirm)
        // Raw financing tag.
        putStr(n, "FinancingKind", p.financingKind)
        // Managed dynamic-QR gateway config, emitted as a nested
        // `GatewayConfig` object.
        n.put("GatewayProvider", p.gatewayProvider)
        // The nested object is always written. The decoder still tolerates it being missing or
        // null.
        val gc = n.putObject("GatewayConfig")
        gc.put("StaticQrText", p.gatewayConfig.staticQrText)
        gc.put("StaticQrImageStoreId", p.gatewayConfig.staticQrImageStoreId)
        gc.put("DynamicQrEnabled", p.gatewayConfig.dynamicQrEnabled)
        gc.put("AccountHolderName", p.gatewayConfig.accountHolderName)
        gc.put("CurrencyCode", p.gatewayConfig.currencyCode)
        gc.put("QrMode", p.gatewayConfig.qrMode)
        gc.put("QrExpirySeconds", p.gatewayConfig.qrExpirySeconds)
        gc.put("PollingIntervalSeconds", p.gatewayConfig.pollingIntervalSeconds)
        return mapper.writeValueAsString(n)
    }

    fun decodePaymentType(json: String): PaymentType {
        val n = mapper.readTree(json)
        // An unknown or differently-cased PaymentChannel name fails valueOf and falls back to
        // Cash. Non-numeric QrExpirySeconds and PollingIntervalSeconds fall back to 300 and 3.
        // GatewayConfig that is absent or JSON null becomes PaymentGatewayConfig().
        return PaymentType(
            paymentTypeId = uuid(n, "PaymentTypeId") ?: error("PaymentType.PaymentTypeId missing"),
            code = str(n, "Code") ?: "",
            name = str(n, "Name") ?: "",
            isDiscontinued = bool(n, "IsDiscontinued"),
            color = str(n, "Color"),
            imageStoreId = str(n, "ImageStoreId"),
            iconStoreId = str(n, "IconStoreId"),
            iconClass = str(n, "IconClass"),
            accountCode = str(n, "AccountCode") ?: "",
            paymentChannel = str(n, "PaymentChannel")?.let { runCatching { PaymentChannel.valueOf(it) }.getOrNull() } ?: PaymentChannel.Cash,
            requiresTerminal = bool(n, "RequiresTerminal"),
            isAutoConfirm = bool(n, "IsAutoConfirm"),
            // Raw financing tag. Blank/absent → null.
            financingKind = ((str(n, "FinancingKind") ?: str(n, "financingKind"))?.trim()).let { if (it.isNullOrEmpty()) null else it },
            // Managed dynamic-QR gateway config. Tolerates a missing
            // nested object by falling back to the default config.
            gatewayProvider = (str(n, "GatewayProvider") ?: str(n, "gatewayProvider"))?.trim().orEmpty(),
            gatewayConfig = n.get("GatewayConfig")?.takeIf { !it.isNull }?.let { g ->
                PaymentGatewayConfig(
                    staticQrText = str(g, "StaticQrText").orEmpty(),
                    staticQrImageStoreId = str(g, "StaticQrImageStoreId").orEmpty(),
                    dynamicQrEnabled = bool(g, "DynamicQrEnabled"),
                    accountHolderName = str(g, "AccountHolderName").orEmpty(),
                    currencyCode = str(g, "CurrencyCode").orEmpty(),
                    qrMode = str(g, "QrMode")?.trim().orEmpty(),
                    qrExpirySeconds = g.get("QrExpirySeconds")?.takeIf { it.isNumber }?.asInt() ?: 300,
                    pollingIntervalSeconds = g.get("PollingIntervalSeconds")?.takeIf { it.isNumber }?.asInt() ?: 3,
                )
            } ?: PaymentGatewayConfig(),
        )
    }

    // ---- PosDevice ----

    fun decodePosDevice(json: String): PosDevice {
        val n = mapper.readTree(json)
        // A missing PosDeviceId throws. IdleLockMinutes defaults to 5, the buzzer cutoff to 30 and
        // the buzzer lead to 5. ChangeOverlaySeconds, DefaultStartFloat and RetentionDays stay
        // null when absent.
        return PosDevice(
            posDeviceId = uuid(n, "PosDeviceId") ?: error("PosDevice.PosDeviceId missing"),
            storeId = uuid(n, "StoreId") ?: com.garnevel.core.model.EMPTY_UUID,
            name = str(n, "Name") ?: "",
            no = str(n, "No") ?: "",
            serialNo = str(n, "SerialNo"),
            idleLockMinutes = intOrNull(n, "IdleLockMinutes") ?: 5,
            changeOverlaySeconds = intOrNull(n, "ChangeOverlaySeconds"),
            enableQuickAddProduct = bool(n, "EnableQuickAddProduct", default = true),
            allowCheckoutWithoutReceipt = bool(n, "AllowCheckoutWithoutReceipt", default = false),
            allowPastDayReceiptLookup = bool(n, "AllowPastDayReceiptLookup", default = false),
            // Stock control. Absent ⇒ off.
            enableTillStockControl = bool(n, "EnableTillStockControl", default = false),
            defaultStartFloat = dec(n, "DefaultStartFloat"),
            retentionDays = intOrNull(n, "RetentionDays"),
            delayedCheckoutBuzzerEnabled = bool(n, "DelayedCheckoutBuzzerEnabled", default = false),
            delayedCheckoutBuzzerCutoffSeconds = intOrNull(n, "DelayedCheckoutBuzzerCutoffSeconds") ?: 30,
            delayedCheckoutBuzzerLeadSeconds = intOrNull(n, "DelayedCheckoutBuzzerLeadSeconds") ?: 5,
        )
    }

    // ---- ReceiptDesign ----

    fun encodeReceiptDesign(design: ReceiptDesign): String {
        val n = mapper.createObjectNode()
        n.put("ReceiptDesignId", design.receiptDesignId.toString())
        n.put("Name", design.name)
        n.put("Code", design.code)
        n.put("DefaultLanguage", design.defaultLanguage)
        // Size, SyncStatus and LastSyncDirection go out as enum names. Renaming a constant changes
        // the stored value.
        n.put("Size", design.size.name)
        n.put("ReceiptTextSizeDots", design.receiptTextSizeDots)
        // Per-design characters-per-line override; null is written as JSON null,
        // so the key is always present.
        n.put("CharactersPerLineOverride", design.charactersPerLineOverride)
        n.put("IsDiscontinued", design.isDiscontinued)
        n.put("ShowCompanyName", design.showCompanyName)
        n.put("ShowLogo", design.showLogo)
        n.put("ShowCompanyRegNo", design.showCompanyRegNo)
        n.put("ShowStoreAddress", design.showStoreAddress)
        n.put("ShowStorePhone", design.showStorePhone)
        n.put("ShowStoreEmail", design.showStoreEmail)
        n.put("ShowCashierName", design.showCashierName)
        n.put("ShowTaxNo", design.showTaxNo)
        n.put("ShowRowNumber", design.showRowNumber)
        n.put("ShowItemCode", design.showItemCode)
        n.put("ShowItemTax", design.showItemTax)
        n.put("ShowItemDiscount", design.showItemDiscount)
        n.put("ShowItemTotal", design.showItemTotal)
        n.put("ShowAdditionalCharges", design.showAdditionalCharges)
        n.put("HideAddOnsDetails", design.hideAddOnsDetails)
        n.put("ShowTableNumber", design.showTableNumber)
        n.put("ShowThaiVatNo", design.showThaiVatNo)
        // Thai receipt tax-summary block + buyer tax ID.
        n.put("ShowThaiVatBranchNo", design.showThaiVatBranchNo)
        n.put("ShowThaiVatSummary", design.showThaiVatSummary)
        n.put("ShowBuyerTaxId", design.showBuyerTaxId)
        n.put("ShowSstRegistrationNo", design.showSstRegistrationNo)
        n.put("ShowTaxBreakdown", design.showTaxBreakdown)
        n.put("ShowFeedbackQr", design.showFeedbackQr)
        n.put("ShowMyInvoisQr", design.showMyInvoisQr)
        n.put("ShowMemberName", design.showMemberName)
        n.put("ShowMembershipTier", design.showMembershipTier)
        n.put("ShowLoyaltyPointsEarned", design.showLoyaltyPointsEarned)
        n.put("ShowLoyaltyPointsRedeemed", design.showLoyaltyPointsRedeemed)
        n.put("ShowLoyaltyPointsBalance", design.showLoyaltyPointsBalance)
        n.put("MyInvoisQrUrlTemplate", design.myInvoisQrUrlTemplate)
        n.put("MyInvoisQrCaption", design.myInvoisQrCaption)
        n.put("ImageStoreId", design.imageStoreId)
        // Custom header / footer images.
        n.put("LetterheadImageStoreId", design.letterheadImageStoreId)
        n.put("FooterImageStoreId", design.footerImageStoreId)
        n.put("DocumentFooterNote", design.documentFooterNote)
        n.put("FooterMessage", design.footerMessage)
        n.put("SyncStatus", design.syncStatus.name)
        n.put("LastSyncDirection", design.lastSyncDirection.name)
        // DrainedTimestamp is written via toString when set and as JSON null otherwise, so the key
        // is always present.
        n.put("DrainedTimestamp", design.drainedTimestamp?.toString())
        n.put("LastSyncError", design.lastSyncError)
        return mapper.writeValueAsString(n)
    }

}
