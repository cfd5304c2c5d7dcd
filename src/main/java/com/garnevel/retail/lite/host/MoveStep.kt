/*
 * Lists the three move-in stages in declared order: Ask, Moving, Done.
 */
package com.garnevel.retail.lite.host

internal enum class MoveStep { Ask, Moving, Done }
