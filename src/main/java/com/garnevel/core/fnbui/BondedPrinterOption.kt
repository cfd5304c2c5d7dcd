package com.garnevel.core.fnbui

/** Спаренный принтер для выбора: имя и адрес. */
data class BondedPrinterOption(val name: String, val address: String)
