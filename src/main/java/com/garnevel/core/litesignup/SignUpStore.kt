package com.garnevel.core.litesignup

import org.json.JSONException

/** Persistence for the sign-up state and the device id. */
interface SignUpStore {
    /**
     * Null when there is no snapshot to restore.
     */
    fun load(): SignUpSnapshot?
    @Throws(JSONException::class) fun save(snapshot: SignUpSnapshot)
    fun clear()
    fun deviceId(): String
}
