package com.garnevel.core.liteui

/**
 * 상태의 톤 7색.
 */
enum class OnlineTone {
    /**
     * Declaration order fixes each tone's ordinal and compareTo result.
     */
    Answer,

    Warn,

    Progress,

    Ready,

    Ink,

    Done,

    Closed,
}
