package com.garnevel.feature.waiter.net

import com.garnevel.core.model.Employee
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient

/**
 * Pulls the employee roster. [list] fetches only non-discontinued staff; [listDiscontinued] reports
 * the employees that have been discontinued.
 */
class EmployeeClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /**
     * The IsDiscontinued filters in list and listDiscontinued are complementary, so together they
     * split the roster; each is capped by top.
     */
    suspend fun list(top: Int = 200): Result<List<Employee>> =
        getList("$base/api/employees?\$filter=IsDiscontinued eq false&\$top=$top", JsonCodec::decodeEmployee)

    /** Employees marked `IsDiscontinued = true` on the server. */
    suspend fun listDiscontinued(top: Int = 200): Result<List<Employee>> =
        getList("$base/api/employees?\$filter=IsDiscontinued eq true&\$top=$top", JsonCodec::decodeEmployee)
}
