package com.garnevel.core.fnbui

/** Последние 4 цифры телефона для печати на бумаге; null, если телефона нет или цифр меньше четырёх. */
fun appOrderPaperPhone(phone: String?): String? =
    phone
        ?.filter { it.isDigit() }
        ?.takeLast(4)
        ?.takeIf { it.length == 4 }
