package com.garnevel.core.provisioning

/** The server failed (5xx) while redeeming with an attempt id; the redeem may be retried with the same id. */
class ProvisionTemporaryFailure : IllegalStateException("provision-temporary-failure")
