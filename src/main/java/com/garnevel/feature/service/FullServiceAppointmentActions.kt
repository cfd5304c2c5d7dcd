/*
 * Declares the single appointment persistence call the post-charge workflow uses.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.ServiceAppointment

/** Persists a service appointment. */
interface FullServiceAppointmentActions {
  suspend fun save(appointment: ServiceAppointment)
}
