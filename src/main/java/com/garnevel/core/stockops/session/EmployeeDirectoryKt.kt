@file:JvmName("EmployeeDirectoryKt")

package com.garnevel.core.stockops.session

import java.security.SecureRandom

/**
 * Entry MACs match only under the secret stored beside them; clear or replace both keys together.
 */
const val KEY_DIRECTORY_ENTRIES = "employee.directory.entries"
const val KEY_DIRECTORY_SECRET = "employee.directory.secret"

/** The secure-store keys the directory keeps. */
val DIRECTORY_KEYS = listOf(
	KEY_DIRECTORY_SECRET,
	KEY_DIRECTORY_ENTRIES,
)

/** 32 fresh bytes for the HMAC secret that keys the directory MACs. */
fun randomDirectorySecret(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
