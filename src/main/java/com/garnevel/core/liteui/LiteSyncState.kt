package com.garnevel.core.liteui

/** The sync pill's possible states. */
enum class LiteSyncState { Synced, Waiting, Offline }
