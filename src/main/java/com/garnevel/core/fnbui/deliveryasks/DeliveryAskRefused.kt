package com.garnevel.core.fnbui.deliveryasks

/** The server refused an answer; [reason] is the server-supplied message. */
class DeliveryAskRefused(val reason: String) : Exception(reason)
