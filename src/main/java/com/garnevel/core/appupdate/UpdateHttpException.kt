package com.garnevel.core.appupdate

import java.io.IOException

/**
 * Carries the HTTP status of a failed manifest fetch. The message names the HTTP code and
 * the host.
 */
internal class UpdateHttpException(val code: Int, host: String) :
    IOException("HTTP $code from $host")
