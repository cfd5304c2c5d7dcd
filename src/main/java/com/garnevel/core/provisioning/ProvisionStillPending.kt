package com.garnevel.core.provisioning

/**
 * The redeem did not finish and the server may already have taken the code; the attempt id is kept
 * so a retry claims the same grant.
 */
class ProvisionStillPending(cause: Throwable) : IllegalStateException("provision-still-pending", cause)
