/*
 * Reads and writes key/value settings in the setting mirror table and turns selected keys into
 * typed values. The policy readers fall back to default objects when decoding fails.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.SettingMirrorQueries
import com.garnevel.core.model.CashVarianceRule
import com.garnevel.core.model.PassThroughTillClosingPolicy
import com.garnevel.core.model.Setting
import com.garnevel.core.wire.JsonCodec
import com.garnevel.core.wire.PassThroughTillClosingCodec
import java.util.UUID

class SettingStore(db: GarneVelDatabase) {
    private val q: SettingMirrorQueries = db.settingMirrorQueries
    fun upsert(s: Setting): QueryResult<Long> = q.upsert(s.settingId.toString(), s.key, s.value)
    fun value(key: String): String? = q.selectByKey(key).executeAsOneOrNull()?.settingValue
    /**
     * A missing key gives false, and only a value equal to true after trimming, in any case, gives
     * true, so " TRUE " is true and "yes" is false.
     */
    fun bool(key: String): Boolean = value(key)?.trim().equals("true", ignoreCase = true)
    /**
     * Unlike bool, a missing or blank value yields null rather than false.
     */
    fun boolOrNull(key: String): Boolean? = value(key)?.trim()?.takeIf { it.isNotEmpty() }?.equals("true", ignoreCase = true)
    fun cashVarianceRule(): CashVarianceRule =
        runCatching { JsonCodec.decodeCashVarianceRule(value("pos.loss-prevention.policy")) }
            .getOrDefault(CashVarianceRule())

    fun passThroughTillClosingPolicy(): PassThroughTillClosingPolicy =
        runCatching { PassThroughTillClosingCodec.decode(value("device.pass-through.till-closing")) }.getOrNull()
            ?: PassThroughTillClosingPolicy()

    /**
     * The JSON is stored as given without decoding, so a malformed value shows up only later, as
     * the default policy.
     */
    fun savePassThroughTillClosingPolicy(json: String): QueryResult<Long> =
        q.upsert(PASS_THROUGH_POLICY_ROW_ID, "device.pass-through.till-closing", json)
    fun count(): Long = q.countAll().executeAsOne()

    private companion object {
        // Stable row id derived from the setting key.
        val PASS_THROUGH_POLICY_ROW_ID = UUID.nameUUIDFromBytes("device.pass-through.till-closing".toByteArray()).toString()
    }
}
