/*
 * Wraps an HTTP status code in an exception for callers to inspect.
 */
package com.garnevel.core.eula

/**
 * For example, status 404 gives the message "HTTP 404".
 */
class EulaHttpException(val status: Int) : Exception("HTTP $status")
