package com.garnevel.core.provisioning

/** Too many wrong setup codes; tries are locked for [retryAfterSec] seconds. */
class SetupCodeTooManyAttempts(val retryAfterSec: Int) :
    IllegalStateException("Too many wrong setup codes; try again in $retryAfterSec s")
