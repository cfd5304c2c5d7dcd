package com.garnevel.core.posui.printing

import java.io.File

/**
 * Итог попытки печати.
 */
sealed interface PrintOutcome {
    /** Чек напечатан. */
    data object Printed : PrintOutcome
    /** Принтер недоступен. */
    data object PrinterUnavailable : PrintOutcome
    /** Печать заблокирована несоответствием [reason]. */
    data class Blocked(val reason: PrintMismatch) : PrintOutcome
    /** PDF передаётся в системный диалог печати. */
    data class HandToSystemDialog(val pdf: File) : PrintOutcome
}
