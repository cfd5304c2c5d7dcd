package com.garnevel.core.provisioning

/** Thrown when a full setup code was rejected. */
class FullSetupCodeRejected : IllegalStateException("full-setup-code-rejected")
