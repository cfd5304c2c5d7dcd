/*
 * Signals a refused full setup plan; the message defaults to "full-plan-refused" when none is
 * given.
 */
package com.garnevel.core.provisioning

class FullSetupPlanRefused(message: String? = null) :
    IllegalStateException(message ?: "full-plan-refused")
