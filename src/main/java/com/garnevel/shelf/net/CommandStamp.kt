package com.garnevel.shelf.net

import java.time.OffsetDateTime
import java.util.UUID

/** Штамп, которым подписывается одна команда. */
data class CommandStamp(
    val idempotencyKey: String,
    val expectedVersion: Int,
    val employeeId: UUID,
    val employeeName: String,
    val deviceId: UUID?,
    val capturedAt: OffsetDateTime,
)
