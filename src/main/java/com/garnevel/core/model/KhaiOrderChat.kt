/*
 * Holds an order chat's unread count, zero when built without arguments.
 */
package com.garnevel.core.model

data class KhaiOrderChat(val unread: Int = 0)
