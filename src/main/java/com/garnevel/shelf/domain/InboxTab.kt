/*
 * Enumerates the three inbox tabs; declaration order fixes each tab's ordinal.
 */
package com.garnevel.shelf.domain

enum class InboxTab { Mine, Available, Urgent }
