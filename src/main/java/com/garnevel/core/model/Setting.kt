package com.garnevel.core.model

import java.util.UUID

// MARK: - Setting
//
// Generic key-value settings store.

data class Setting(
    val settingId: UUID,

    val key: String = "",

    val value: String? = null,
)
