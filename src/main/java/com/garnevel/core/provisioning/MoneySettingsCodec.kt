/*
 * Turns OrganizationMoneySettings into a JSON object and back, calling validate before writing and
 * again after reading. Decoding a null or blank value yields default settings. Otherwise each
 * field must have the right JSON type. Missing or null text fields fall back to "CountryDefault"
 * and "CashOnly", and missing numeric fields become null.
 */
package com.garnevel.core.provisioning

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.garnevel.core.model.OrganizationMoneySettings

/**
 * Encodes and decodes money settings as a JSON document, parsing numbers exactly
 * and validating the stored values strictly.
 */
object MoneySettingsCodec {
    /**
     * Floats parse as BigDecimal with their written scale kept, so an increment written as 0.10
     * decodes as 0.10 rather than as a double or 0.1.
     */
    private val mapper = JsonMapper.builder()
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .nodeFactory(JsonNodeFactory.withExactBigDecimals(true))
        .build()

    fun encode(settings: OrganizationMoneySettings): String {
        settings.validate()
        val node = mapper.createObjectNode().apply {
            put("roundingMode", settings.roundingMode)
            put("increment", settings.increment)
            put("tenderScope", settings.tenderScope)
            put("decimalPlaces", settings.decimalPlaces)
        }
        return mapper.writeValueAsString(node)
    }

    fun decode(value: String?): OrganizationMoneySettings {
        if (value.isNullOrBlank()) return OrganizationMoneySettings()
        val node = mapper.readTree(value)
        require(node != null && node.isObject) { "Stored money settings are not a JSON object." }
        val settings = OrganizationMoneySettings(
            roundingMode = node.text("roundingMode") ?: "CountryDefault",
            increment = node.present("increment")?.also {
                require(it.isNumber) { "Stored money rounding increment is not a number." }
            }?.decimalValue(),
            tenderScope = node.text("tenderScope") ?: "CashOnly",
            decimalPlaces = node.present("decimalPlaces")?.also {
                require(it.isIntegralNumber) { "Stored money decimal places is not a whole number." }
            }?.intValue(),
        )
        settings.validate()
        return settings
    }

    /**
     * Treats an explicit JSON null the same as a missing field.
     */
    private fun JsonNode.present(field: String): JsonNode? =
        get(field)?.takeUnless { it.isNull }

    private fun JsonNode.text(field: String): String? =
        present(field)?.let {
            // A non-text value, such as a number, fails with IllegalArgumentException instead of
            // being coerced to text.
            require(it.isTextual) { "Stored money setting '$field' is not text." }
            it.textValue()
        }
}
