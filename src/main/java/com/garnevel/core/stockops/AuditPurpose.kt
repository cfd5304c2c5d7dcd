package com.garnevel.core.stockops

/** The purpose of a count-in run. */
enum class AuditPurpose { Periodic, SpotCheck, YearEnd, Investigation }
