package com.garnevel.core.provisioning

/** 409 CounterTypeMismatch: the code's counter type is not one this app accepts; carries the cloud's message. */
class ProvisionCounterTypeMismatch(message: String?) : IllegalStateException(message)
