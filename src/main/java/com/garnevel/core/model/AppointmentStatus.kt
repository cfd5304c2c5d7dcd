/*
 * Appointment states, each carrying a fixed CsEnum integer code from 0 to 6.
 */
package com.garnevel.core.model

enum class AppointmentStatus(override val cs: Int) : CsEnum {
    Booked(0),
    Confirmed(1),
    CheckedIn(2),
    InService(3),
    Completed(4),
    NoShow(5),
    Cancelled(6),
}
