package com.garnevel.stockaudit.ui

/** Which per-item sheet is open: none, or the count sheet. */

internal enum class AuditSheet { None, Count }
