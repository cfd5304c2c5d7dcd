package com.garnevel.core.litemenu

/**
 * A non-2xx answer from the Lite Menu server: its status [code] and the body's `Reason`, when it
 * sent one. Not an IOException, so a refusal is never taken for being offline.
 */
class LiteMenuHttpException(val code: Int, val reason: String?) :
    Exception("HTTP $code" + if (reason == null) "" else " $reason")
