package com.garnevel.core.model

/** Outcome of renaming a member. */
enum class MemberNameReply { Renamed, NotAllowed, NotFound, Failed, Offline, NotSynced }
