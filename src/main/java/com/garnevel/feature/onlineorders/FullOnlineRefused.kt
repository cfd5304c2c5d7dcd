package com.garnevel.feature.onlineorders

/** Thrown when a Full-mode decision is refused; [messageId] is the string resource to show. */
class FullOnlineRefused(val messageId: Int) : IllegalArgumentException()
