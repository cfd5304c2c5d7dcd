/*
 * Keeps paid refund approvals and pending refund reservations in one SharedPreferences file,
 * stamped by the injected clock. An approval maps the id's string to a Long time; a reservation
 * maps the prefixed id to "refundId@time". add and reserve first queue removal of stale entries,
 * then write in the same commit, and add also drops that id's reservation.
 */
package com.garnevel.core.refundapproval

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.TimeUnit

/** SharedPreferences-backed [PaidRefundApprovals], entries pruned after [KEEP_DAYS] by timestamp. */
class SharedPrefsPaidRefundApprovals internal constructor(
    private val prefs: SharedPreferences,
    private val now: () -> Long,
    private val keepDays: Long,
) : PaidRefundApprovals {

    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE),
        System::currentTimeMillis,
        KEEP_DAYS,
    )

    override fun contains(id: UUID): Boolean = prefs.contains(id.toString())

    override fun add(id: UUID) {
        prunedEditor().putLong(id.toString(), now()).remove(RESERVED + id).commit()
    }

    override fun reservedFor(id: UUID): UUID? {
        val raw = prefs.getString(RESERVED + id, null) ?: return null
        // Only the text before '@' is parsed, and a malformed value gives null instead of
        // throwing.
        return runCatching { UUID.fromString(raw.substringBefore('@')) }.getOrNull()
    }

    override fun reserve(id: UUID, refundId: UUID) {
        prunedEditor().putString(RESERVED + id, "$refundId@${now()}").commit()
    }

    override fun release(id: UUID) {
        prefs.edit().remove(RESERVED + id).commit()
    }

    private fun prunedEditor(): SharedPreferences.Editor {
        // With keepDays 30, the cutoff is now minus 2,592,000,000 ms.
        val cutoff = now() - TimeUnit.DAYS.toMillis(keepDays)
        val editor = prefs.edit()
        for ((key, value) in prefs.all) {
            // A String without '@' or with a non-numeric stamp, and any other value type, counts
            // as 0, so it is always pruned.
            val ts = when (value) {
                is Long -> value
                is String -> value.substringAfter('@', "0").toLongOrNull() ?: 0L
                else -> 0L
            }
            if (ts < cutoff) editor.remove(key)
        }
        return editor
    }

    companion object {
        const val FILE = "garnevel_refund_approvals_paid"
        private const val RESERVED = "reserved:"
        const val KEEP_DAYS = 30L
    }
}
