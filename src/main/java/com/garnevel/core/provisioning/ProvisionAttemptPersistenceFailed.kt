package com.garnevel.core.provisioning

/** The provision-attempt record could not be read or written. */
class ProvisionAttemptPersistenceFailed(cause: Throwable) :
    IllegalStateException("provision-attempt-persistence-failed", cause)
