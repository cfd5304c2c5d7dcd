package com.garnevel.feature.onlineorders

import java.util.UUID

/** A rider: id, name and optional telephone. */
data class OnlineRider(val riderId: UUID, val name: String, val telephone: String?)
