/*
 * Enumerates task kinds Move, Check, Place and Clear, plus Unknown.
 */
package com.garnevel.shelf.net

enum class TaskKind {
    Move,
    Check,
    Place,
    Clear,
    Unknown
}
