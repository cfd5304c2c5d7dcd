/*
 * Five failure categories a menu scan's Failed phase can report.
 */
package com.garnevel.core.designsystem.components

enum class MenuScanErrorKind {
    Offline,
    NothingRead,
    Unreadable,
    NotSetUp,
    ServerFailed,
}
