package com.garnevel.feature.checkout

import com.garnevel.core.model.JobStatus

import java.time.Duration
import java.time.OffsetDateTime

/**
 * The promise-time arithmetic behind the job board.
 */
object JobBoard {

    /**
     * The board's statuses, in the order the columns appear.
     */
    val STATUSES: List<JobStatus> = listOf(
        JobStatus.Quoted,
        JobStatus.InProgress,
        JobStatus.Ready,
    )

    /** How long a promise is assumed to be held when none was agreed. */
    const val DEFAULT_TURNAROUND_HOURS = 2L

    /**
     * The column [status] renders in. `null` means "Quoted".
     */
    fun coalesce(status: JobStatus?): JobStatus = status ?: JobStatus.Quoted

    /** The status after [current]: Quoted to InProgress, InProgress to Ready, anything else to Quoted. */
    fun next(current: JobStatus?): JobStatus = when (current) {
        // A null status takes the else branch and gives Quoted, not the InProgress that would
        // follow coalesce(null). Ready wraps back to Quoted.
        JobStatus.Quoted -> JobStatus.InProgress
        JobStatus.InProgress -> JobStatus.Ready
        else -> JobStatus.Quoted
    }

    /**
     * True when the promise has passed and the job is still open.
     *
     * A `null` promise is never overdue, and a job already marked [JobStatus.Ready] is never
     * overdue either.
     */
    fun isOverdue(promisedAt: OffsetDateTime?, status: JobStatus?, now: OffsetDateTime): Boolean {
        if (promisedAt == null) return false
        // Coalescing first means a null status counts as Quoted and can still be overdue.
        if (coalesce(status) == JobStatus.Ready) return false
        // isAfter is strict, so at exactly the promised instant the job is not yet overdue.
        return now.isAfter(promisedAt)
    }

    /**
     * Minutes from [now] until the promise: negative once it has passed, `null` with none to keep.
     */
    fun minutesToPromise(promisedAt: OffsetDateTime?, now: OffsetDateTime): Long? =
        promisedAt?.let { Duration.between(now, it).toMinutes() }

    /** The promise a new job defaults to when none was given. */
    fun defaultPromise(droppedOffAt: OffsetDateTime): OffsetDateTime =
        droppedOffAt.plusHours(DEFAULT_TURNAROUND_HOURS)
}
