package com.garnevel.feature.waiter.printing

/** Minimal, UI-facing result of a bill print attempt. */
enum class BillPrintOutcome { Printed, NoPrinter, Failed }
