/*
 * Declares the suspending network calls for settings, scans, balances, tasks and changes, plus
 * posting presence and routed command bodies; each must run in a coroutine.
 */
package com.garnevel.shelf.net

import java.io.UnsupportedEncodingException
import java.util.UUID

interface ShelfApi {

    suspend fun settings(): ShelfSettings
    suspend fun scan(storeId: UUID?, code: String): ScanResult
    @Throws(ShelfRefused::class, UnsupportedEncodingException::class)
    suspend fun location(storeId: UUID?, code: String): ShelfBalance?
    suspend fun balances(storeId: UUID?): List<ShelfBalance>
    /**
     * Omitting employeeId and openOnly sends null and true.
     */
    suspend fun tasks(storeId: UUID?, employeeId: UUID? = null, openOnly: Boolean = true): List<ShelfTask>
    suspend fun task(taskId: UUID): ShelfTask
    suspend fun changes(storeId: UUID?, after: String?): ShelfChanges
    suspend fun presence(body: String)

    suspend fun send(route: String, body: String): CommandAnswer
}
