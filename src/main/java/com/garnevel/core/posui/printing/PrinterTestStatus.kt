package com.garnevel.core.posui.printing

/** Progress and result of the most recent printer test. */
enum class PrinterTestStatus { None, Testing, Success, Unavailable, Failed }
