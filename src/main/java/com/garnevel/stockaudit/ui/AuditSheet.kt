package com.garnevel.stockaudit.ui

/** Which per-item sheet is open: none, or the count sheet. */

enum class AuditSheet { None, Count }
