/*
 * Declares two guest-count modes as plain constants with no data or behavior.
 */
package com.garnevel.core.fnbui

enum class GuestCountMode {
    Quick,
    Demographics,
}
