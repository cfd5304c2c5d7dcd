package com.garnevel.core.hardware

/**
 * What became of a drawer kick. Only [Accepted] means the hardware took the command; the others
 * carry a reason for the operator or the log.
 */
sealed interface DrawerOpenResult {
    /** The command was sent and accepted (it does not prove the drawer moved). */
    data object Accepted : DrawerOpenResult

    /** The printer or its service refused the command. */
    data class Failed(val reason: String) : DrawerOpenResult

    /** This connection cannot kick a drawer, or not with the requested pulse. */
    data class Unsupported(val reason: String) : DrawerOpenResult

    /** The command may or may not have reached the drawer. */
    data class Indeterminate(val reason: String) : DrawerOpenResult
}
