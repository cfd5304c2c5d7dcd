package com.garnevel.shelf.domain

/** Result of checking whether a switch may go ahead. */
sealed interface SwitchCheck {
    /**
     * Only this case carries no waiting count; the others report what is still pending.
     */
    data object Allowed : SwitchCheck
    /** [waiting] items not yet sent. */
    data class Unsent(val waiting: Int) : SwitchCheck
    /** Tasks still held, plus [waiting] items not yet sent. */
    data class Holding(val tasks: List<TaskView>, val waiting: Int) : SwitchCheck
}
