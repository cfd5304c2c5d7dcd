package com.garnevel.core.model

/** Thrown when the device configuration is changed while payments are still pending. */
class DeviceConfigurationRefused(
) : IllegalStateException(
    "Synchronize and recover pending payments before changing device configuration",
)
