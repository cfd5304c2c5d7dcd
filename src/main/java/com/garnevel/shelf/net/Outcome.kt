package com.garnevel.shelf.net

/** Terminal outcome of a processed operation. */
enum class Outcome {
    Ok,
    Replay,
    /**
     * Not counted as accepted.
     */
    Queued,

    // ── Contention conflicts ──
    VersionChanged,
    ClaimedByOther,
    InsufficientSource,

    // ── Other refusals ──
    LeaseExpired,
    WrongLocation,
    Incompatible,
    OverCapacity,
    /**
     * Listed among refusals, yet accepted counts it as accepted, like Ok and Replay.
     */
    NeedsReview,

    // ── Permanent / configuration ──
    NotAllowed,
    NotFound,
    Invalid,
    Unknown;

    /** Accepted by the store, as opposed to an outcome awaiting action. */
    val accepted: Boolean get() = this == Ok || this == Replay || this == NeedsReview
}
