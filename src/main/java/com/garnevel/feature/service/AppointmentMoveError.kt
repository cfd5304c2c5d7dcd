package com.garnevel.feature.service

/** Why an [AppointmentMover.move] is rejected. */
enum class AppointmentMoveError {
    /** Only a Booked/Confirmed booking can be rescheduled. */
    NotMovable,
    /** The new start is not strictly after now. */
    StartNotFuture,
    /** The new end is not strictly after the new start. */
    EndNotAfterStart,
    /** The new duration is outside the 15–480 min band. */
    Duration,
    /** The new provider is the EMPTY_UUID placeholder. */
    Provider,
}
