/*
 * Groups five constant route strings, each a short lowercase word, in one internal object.
 */
package com.garnevel.stockaudit.ui

/** Navigation routes. */

internal object AuditRoutes {

	const val Pin = "pin"

	const val Start = "start"

	const val Worklist = "worklist"

	const val Review = "review"

	const val Posted = "posted"

}
