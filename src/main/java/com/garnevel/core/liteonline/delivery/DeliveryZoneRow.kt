/*
 * Holds one delivery zone's fields and writes them into a JSONObject under capitalized keys, with
 * the name trimmed and the kilometre and fee amounts put in as BigDecimal values.
 */
package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

data class DeliveryZoneRow(
    val id: String? = null,
    val name: String = "",
    val innerKm: BigDecimal = BigDecimal.ZERO,
    val radiusKm: BigDecimal = BigDecimal.ONE,
    val fee: BigDecimal = BigDecimal.ZERO,
    val who: String = "Shop",
    val editable: Boolean = true,
    val shopPaysRiderSen: Int = 0,
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().apply {
        // A null id leaves the Id key out entirely rather than writing a null value.
        id?.let { put("Id", it) }
        put("Name", name.trim())
        put("InnerKm", innerKm)
        put("RadiusKm", radiusKm)
        put("Fee", fee)
        // A zero fee always reports the shop as the deliverer.
        put("WhoDelivers", if (fee.signum() == 0) "Shop" else who)
    }
}
