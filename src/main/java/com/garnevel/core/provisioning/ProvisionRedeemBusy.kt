package com.garnevel.core.provisioning

/** Another redeem is running, or holds a different attempt, so this one was not started. */
class ProvisionRedeemBusy : IllegalStateException("provision-redeem-busy")
