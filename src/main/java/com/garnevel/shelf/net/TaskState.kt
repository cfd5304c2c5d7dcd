/*
 * Enumerates ten named task states, from Suggested to Cancelled, plus Unknown.
 */
package com.garnevel.shelf.net

enum class TaskState {
    Suggested,
    Assigned,
    Claimed,
    Picked,
    Placed,
    Completed,
    Partial,
    Blocked,
    Review,
    Cancelled,
    Unknown
}
