package com.garnevel.core.posui.receipts

/** Why a tender correction failed or can't commit. */
enum class TenderCorrectionError { AmountMismatch, ReasonRequired, NothingToCorrect, SaveFailed }
