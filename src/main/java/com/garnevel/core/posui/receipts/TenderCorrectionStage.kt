package com.garnevel.core.posui.receipts

/** Which step of the tender correction is showing. */
enum class TenderCorrectionStage { Pin, Edit, Done }
