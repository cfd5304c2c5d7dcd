package com.garnevel.core.stockops.session

/** Resolver outcome for the entry PIN. */
sealed interface EntryResolution {
	/**
	 * The PIN is proven. [online] is true when the server accepted it;
	 * false when it resolved from the local cache only.
	 */
	data class Proven(val employee: ProvenEmployee, val online: Boolean) : EntryResolution

	/** The server refused the PIN: no entry. */
	data object Refused : EntryResolution

	/** Online declined and no cached match: the PIN cannot be proven. */
	data object Unreachable : EntryResolution
}
