package com.garnevel.feature.service

/** Why a package write was refused. */
enum class PackageWriteFailure {
    Expired,
    Exhausted,
    Cancelled,
    Stale,
    PushFailed,
    /**
     * Reported through PackageWriteResult.Rejected, optionally with an error message.
     */
    NotFound,
}
