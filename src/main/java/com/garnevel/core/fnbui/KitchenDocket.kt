/*
 * Picks the docket's waiter name: the session's waiter, otherwise the terminal operator, skipping
 * blank values.
 */
package com.garnevel.core.fnbui

import com.garnevel.core.model.TableSession

fun docketWaiterName(
    session: TableSession?,
    terminalOperator: String?,
): String? =
    session?.waiterName?.takeIf { it.isNotBlank() }
        ?: terminalOperator?.takeIf { it.isNotBlank() }
