package com.garnevel.core.stockops.ui

/**
 * Which action a PIN re-auth proves.
 */
enum class PinCapability { RecordPayment, Receive }
