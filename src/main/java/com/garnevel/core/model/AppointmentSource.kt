/*
 * Appointment origins, each carrying a fixed CsEnum integer code from 0 to 3.
 */
package com.garnevel.core.model

enum class AppointmentSource(override val cs: Int) : CsEnum {
    WalkIn(0),
    Phone(1),
    Online(2),
    Rebook(3),
}
