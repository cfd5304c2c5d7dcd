package com.garnevel.quickreceive.ui

/**
 * Internal, so this enum is not visible outside its module.
 */
internal enum class SettlementPinPurpose { RecordPayment }
