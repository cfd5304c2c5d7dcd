/*
 * Enumerates two retirement reasons, Discontinued and Trashed, with no data attached.
 */
package com.garnevel.core.sync

enum class RetiredReason { Discontinued, Trashed }
