package com.garnevel.core.wire

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

import kotlin.Pair

import org.msgpack.core.MessagePacker

/**
 * MessagePack map serializer with string keys, written in the order they are declared.
 * Declare keys in the DTO's property order via [str] / [obj] / etc.
 */
class EntityMapWriter {
    /**
     * Keys are kept in the order they are declared, and a key declared twice is written twice.
     * Each value is packed only when writeTo runs, so the captured value must not change before
     * then.
     */
    private val entries = ArrayList<Pair<String, (MessagePacker) -> Unit>>(40)

    fun raw(key: String, write: (MessagePacker) -> Unit) = apply {
        entries.add(key to write)
    }

    fun str(key: String, value: String?) = raw(key) { p -> if (value == null) p.packNil() else p.packString(value) }
    fun guid(key: String, value: UUID?) = raw(key) { p -> if (value == null) p.packNil() else p.packGuid(value) }
    fun decimal(key: String, value: BigDecimal?) = raw(key) { p -> if (value == null) p.packNil() else p.packDecimal(value) }
    fun int(key: String, value: Int?) = raw(key) { p -> if (value == null) p.packNil() else p.packInt(value) }
    /**
     * A Boolean is never null, so this always packs a value and never nil.
     */
    fun bool(key: String, value: Boolean) = raw(key) { p -> p.packBoolean(value) }
    fun dateOnly(key: String, date: LocalDate?) = raw(key) { p -> if (date == null) p.packNil() else p.packDateOnly(date) }
    fun dateTimeOffset(key: String, time: OffsetDateTime?) =
        raw(key) { p -> if (time == null) p.packNil() else p.packDateTimeOffset(time) }

    // required fields: the key is only written when a value is present
    fun requiredDateTimeOffset(key: String, time: OffsetDateTime?) { if (time != null) dateTimeOffset(key, time) }
    fun requiredDateOnly(key: String, date: LocalDate?) { if (date != null) dateOnly(key, date) }
    fun requiredDecimal(key: String, value: BigDecimal?) { if (value != null) decimal(key, value) }
    fun requiredGuid(key: String, value: UUID?) { if (value != null) guid(key, value) }

    /**
     * The enum goes on the wire as its integer value; a null packs nil.
     */
    fun enumCs(key: String, csValue: Int?) = raw(key) { p -> if (csValue == null) p.packNil() else p.packInt(csValue) }

    fun strArray(key: String, values: List<String>) = raw(key) { p ->
        p.packArrayHeader(values.size); for (v in values) p.packString(v)
    }
    fun guidArray(key: String, values: List<UUID>) = raw(key) { p ->
        p.packArrayHeader(values.size); for (v in values) p.packGuid(v)
    }
    /**
     * Pairs are written in the map's own iteration order.
     */
    fun intMap(key: String, values: Map<String, Int>) = raw(key) { p ->
        p.packMapHeader(values.size); for ((k, v) in values) { p.packString(k); p.packInt(v) }
    }

    /** A nested entity object, packed by [packIt]; a null value packs nil. */
    fun <T> obj(key: String, value: T?, packIt: (MessagePacker, T) -> Unit) = raw(key) { p ->
        if (value == null) p.packNil() else packIt(p, value)
    }

    /** A list of nested entity objects. */
    fun <T> objArray(key: String, items: List<T>, packEach: (MessagePacker, T) -> Unit) = raw(key) { p ->
        p.packArrayHeader(items.size); for (item in items) packEach(p, item)
    }

    /** Write `{ "Key": value, ... }` into [packer]. */
    fun writeTo(packer: MessagePacker) {
        // The header count must equal the pairs that follow, so each write lambda must pack
        // exactly one value, or the map is malformed.
        packer.packMapHeader(entries.size)
        for ((key, write) in entries) {
            packer.packString(key)
            write(packer)
        }
    }

    /**
     * Counts every declared key, including those whose value packs nil.
     */
    val size: Int get() = entries.size
}

/** Build a map via [EntityMapWriter] and write it into this packer. */
inline fun MessagePacker.packEntityMap(build: EntityMapWriter.() -> Unit) {
    // A fresh writer per call, so entries never carry over between maps.
    val w = EntityMapWriter()
    w.build()
    w.writeTo(this)
}
