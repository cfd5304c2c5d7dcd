/*
 * Returns the problem list from the media API as given, with no filtering.
 */
package com.garnevel.core.khaimedia

import org.json.JSONObject

internal suspend fun counterProblemListResult(api: MediaApi): List<JSONObject> =
    api.problems()
