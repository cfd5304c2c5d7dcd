/*
 * Extension writers that put UUID, BigDecimal and java.time values onto a MessagePacker in fixed
 * wire forms. Each returns the same packer, so calls can be chained. packNullable wraps any of
 * them so that null is written as nil.
 */
package com.garnevel.core.wire

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID

import org.msgpack.core.MessagePacker

fun MessagePacker.packGuid(value: UUID): MessagePacker =
    apply { packString(value.toString().lowercase()) }

/**
 * toPlainString never uses an exponent, e.g. 1E+3 is written as "1000".
 */
fun MessagePacker.packDecimal(value: BigDecimal): MessagePacker =
    apply { packString(value.toPlainString()) }

fun MessagePacker.packDateOnly(value: LocalDate): MessagePacker =
    apply { packLong(value.toEpochDay() + DATEONLY_EPOCH_OFFSET_DAYS) }

fun MessagePacker.packDateTimeUtc(value: Instant): MessagePacker =
    apply {
        packTimestamp(value)
    }


fun MessagePacker.packDateTimeOffset(value: OffsetDateTime): MessagePacker =
    apply {
        packArrayHeader(2)
        // The wall-clock time is stamped as if it were UTC, and the offset follows in minutes. For
        // example, 10:00+07:00 becomes a 10:00 UTC timestamp followed by 420.
        val lds = value.toLocalDateTime().toInstant(ZoneOffset.UTC)
        packTimestamp(lds)
        packInt(value.offset.totalSeconds / 60)
    }

fun <T> MessagePacker.packNullable(value: T?, body: MessagePacker.(T) -> Unit): MessagePacker =
    apply {
        if (value == null) packNil() else body(value)
    }

// Days from 0001-01-01 to 1970-01-01.
const val DATEONLY_EPOCH_OFFSET_DAYS = 719_162L
