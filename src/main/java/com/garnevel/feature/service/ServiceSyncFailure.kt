/*
 * Holds a failure message with callbacks to retry or reconcile.
 */
package com.garnevel.feature.service

data class ServiceSyncFailure(val message: String, val retry: () -> Unit, val reconcile: () -> Unit)
