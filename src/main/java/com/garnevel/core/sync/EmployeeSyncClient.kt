package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.data.EmployeeStore
import com.garnevel.core.model.DeviceConfigurationGate
import com.garnevel.core.model.Employee
import com.garnevel.core.wire.JsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Pulls the employee roster page by page from GET /api/employees (OData paging)
 * and stores it through [com.garnevel.core.data.EmployeeStore]. Each request carries
 * the given access token as an `Authorization: Bearer` header.
 */
class EmployeeSyncClient(
    baseUrl: String,
    private val token: String,
    private val employeeStore: EmployeeStore,
    private val http: OkHttpClient = OkHttpClient(),
    // When set, the whole roster is staged and published at once; a page with
    // unreadable rows, no body or no array fails the sync.
    private val atomicRoster: Boolean = false,
    private val isStillCurrent: () -> Boolean = { true },
) {
    private val base: String = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /**
      * Pull all employees (paged) and upsert them into the local roster.
     * Returns the number of employees synced.
     */
    suspend fun syncAll(pageSize: Int = 200, onProgress: (Int) -> Unit = {}): Int {
        if (atomicRoster) employeeStore.beginRosterRefresh()
        var skip = 0
        var total = 0
        val stagedRoster = mutableListOf<Employee>()
        while (true) {
            val page = fetchPage(skip, pageSize)
            if (atomicRoster) {
                // returned counts raw rows, while employees drops rows toEmployee could not read,
                // so a mismatch means a row was lost and staging would publish a short roster.
                if (page.employees.size != page.returned)
                    error("Employee roster contains unreadable rows.")
                stagedRoster += page.employees
            } else {
                for (e in page.employees) employeeStore.upsert(e)
            }
            total += page.employees.size
            onProgress(total)
            // Paging runs on raw row counts: with pageSize 200, a full page with 3 bad rows adds
            // 197 to total but 200 to skip, and the loop goes on.
            if (page.returned < pageSize) break
            skip += page.returned
        }
        if (atomicRoster) {
            // Cancellation during paging stops here, before anything staged is published.
            currentCoroutineContext().ensureActive()
            DeviceConfigurationGate.locked {
                // Checked inside the gate's lock, right before publishing, so this check and
                // publishRoster run under one lock.
                if (!isStillCurrent())
                    error("Employee roster belongs to an earlier setup.")
                employeeStore.publishRoster(stagedRoster)
            }
        }
        return total
    }

    private data class EmployeePage(val employees: List<Employee>, val returned: Int)

    private suspend fun fetchPage(skip: Int, top: Int): EmployeePage = withContext(Dispatchers.IO) {
        /**
         * A fixed sort keeps $skip offsets in step from page to page.
         */
        val url = "$base/api/employees?\$top=$top&\$skip=$skip&\$orderby=Name"
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Employee sync failed: HTTP ${resp.code}")
            val body = resp.body?.string()
            if (atomicRoster && body.isNullOrBlank()) throw IOException("Employee roster page has no body.")
            // Outside atomic mode, a missing body reads as an empty page, which also ends paging.
            if (body == null) return@withContext EmployeePage(emptyList(), 0)
            val rows = mapper.readTree(body).let { root ->
                // Rows come either inside a `value` array or as a bare array.
                val valueNode = findFieldIgnoreCase(root, "value")
                when {
                    valueNode.isArray -> valueNode
                    root.isArray -> root
                    atomicRoster -> throw IOException("Employee roster page must contain an array.")
                    else -> return@withContext EmployeePage(emptyList(), 0)
                }
            }
            EmployeePage(rows.mapNotNull { runCatching { toEmployee(it) }.getOrNull() }, rows.size())
        }
    }

    // Upper-case the first letter of every key so JsonCodec.decodeEmployee can map the row.
    private fun toEmployee(n: JsonNode): Employee {
        val o = mapper.createObjectNode()
        n.fields().forEach { (k, v) ->
            val pascal = k.replaceFirstChar { it.uppercaseChar() }
            o.set<JsonNode>(pascal, v)
        }
        return JsonCodec.decodeEmployee(o.toString())
    }

    // Jackson field lookup is case-sensitive, so match the field name ignoring case.
    private fun findFieldIgnoreCase(node: JsonNode, name: String): JsonNode {
        // The first key matching without regard to case wins.
        node.fields().forEach { if (it.key.equals(name, ignoreCase = true)) return it.value }
        return MissingNode.getInstance()
    }
}
