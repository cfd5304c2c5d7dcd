/*
 * Turns a caught exception into a screening problem, testing the branches in order; an HTTP
 * exception with any status other than 401 ends as Server.
 */
package com.garnevel.core.liteonline

import java.io.IOException

fun screeningProblem(e: Exception): ScreeningProblem = when {
    e is IllegalArgumentException -> ScreeningProblem.Photo
    e is IOException -> ScreeningProblem.Network
    e is OnlineShopHttpException && e.status == 401 -> ScreeningProblem.Session
    else -> ScreeningProblem.Server
}
