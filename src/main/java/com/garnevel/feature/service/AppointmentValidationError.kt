package com.garnevel.feature.service

/**
 * Enumerates the field and timing problems that appointment validation can report.
 */
enum class AppointmentValidationError {
    CustomerName,
    CustomerPhone,
    ServiceDefinition,
    Product,
    Provider,
    StartInPast,
    StartNotFuture,
    EndNotAfterStart,
    Duration,
    NegativeDeposit,
}
