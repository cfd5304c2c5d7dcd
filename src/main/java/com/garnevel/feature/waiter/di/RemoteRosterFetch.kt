/*
 * Fetches the remote employee list, rethrowing the client's failure as an exception.
 */
package com.garnevel.feature.waiter.di

import com.garnevel.feature.waiter.net.EmployeeClient

internal class RemoteRosterFetch(private val client: EmployeeClient) {
    suspend fun load() = client.list().getOrThrow()
}
