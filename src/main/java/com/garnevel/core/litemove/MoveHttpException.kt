/*
 * IOException for a non-success HTTP reply, carrying the status code and an optional reason.
 */
package com.garnevel.core.litemove

import java.io.IOException

class MoveHttpException(val status: Int, val reason: String?) :
    IOException("Move request failed: HTTP $status")
