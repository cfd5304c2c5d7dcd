package com.garnevel.core.posui.settings

/** The result of "Print test page". */
enum class PrinterTestStatus { None, Testing, Success, Unavailable, Failed }
