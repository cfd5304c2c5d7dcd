/*
 * An appointment policy row that pairs its id with the stored JSON.
 */
package com.garnevel.core.data.db

public data class AppointmentPolicyMirror (
    public val appointmentPolicyId: String,
    public val json: String,
)
