/*
 * Lists the three due states: not due, due soon and overdue.
 */
package com.garnevel.feature.checkout

enum class ServiceDueState { NotDue, DueSoon, Overdue }
