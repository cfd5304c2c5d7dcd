package com.garnevel.quickreceive.ui

/** What a settlement PIN prompt is asked for. */
enum class SettlementPinPurpose { RecordPayment }
