package com.garnevel.core.litemenu

/// Why a shared-choice action failed.
enum class SharedChoicesError {
    Offline,
    Failed,
    Load,
    NotSetUp,
    NameTaken,
    TooMany,
    Invalid,
}
