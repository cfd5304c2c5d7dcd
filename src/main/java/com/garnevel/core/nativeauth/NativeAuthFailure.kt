/*
 * Exception carrying the server's failure reason and parsed error body.
 */
package com.garnevel.core.nativeauth

import org.json.JSONObject

class NativeAuthFailure(
    val reason: String,
    val payload: JSONObject = JSONObject(),
) : Exception(reason)
