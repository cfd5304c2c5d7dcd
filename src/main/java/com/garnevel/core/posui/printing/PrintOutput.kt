package com.garnevel.core.posui.printing

/**
 * Решение о маршрутизации печати.
 */
sealed interface PrintOutput {
    /** Вывод страницы в [destination]. */
    data class Page(val destination: PageDestination) : PrintOutput
    /** ESC/POS-печать на [target]. */
    data class Escpos(val target: PrinterTarget) : PrintOutput
    /** Несоответствие [reason]; печать не выполняется. */
    data class Mismatch(val reason: PrintMismatch) : PrintOutput
}
