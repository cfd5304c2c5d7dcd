/*
 * Turns manifest JSON text into an UpdateManifest: Jackson reads a tree, each field is fetched as
 * required or optional and then checked for its JSON kind. Every problem surfaces as a
 * JsonProcessingException, which describeUpdateFailure reports as "not valid JSON".
 */
package com.garnevel.core.appupdate

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Parses the update manifest JSON into an [UpdateManifest] with Jackson.
 */
internal object UpdateManifestParser {
    /**
     * One mapper is shared by every parse call and is never reconfigured.
     */
    private val mapper = ObjectMapper()

    @Throws(JsonProcessingException::class)
    fun parse(json: String): UpdateManifest {
        val root = mapper.readTree(json)
        // Optional fields fall back to their defaults when absent or JSON null, but a present
        // value of the wrong kind still throws.
        return UpdateManifest(
            versionCode = root.requiredField("versionCode").requireInt("versionCode"),
            versionName = root.requiredField("versionName").requireText("versionName"),
            apkUrl = root.requiredField("apkUrl").requireText("apkUrl"),
            minSupported = root.optional("minSupported")?.requireInt("minSupported") ?: 0,
            sha256 = root.optional("sha256")?.requireText("sha256"),
            notes = root.optional("notes")?.requireText("notes"),
            publishedUtc = root.optional("publishedUtc")?.requireText("publishedUtc"),
        )
    }

    /** A node exists and isn't JSON null -- Jackson's path() returns a "missing" node, not null. */
    private fun JsonNode.optional(field: String): JsonNode? =
        get(field)?.takeIf { !it.isNull }

    /**
     * Both a missing key and an explicit JSON null count as missing here.
     */
    @Throws(JsonMappingException::class)
    private fun JsonNode.requiredField(field: String): JsonNode =
        optional(field) ?: throw manifestError("missing required field '$field'")

    @Throws(JsonMappingException::class)
    private fun JsonNode.requireInt(field: String): Int {
        // Int and long nodes pass, as do other numbers whose value fits an int.
        if (!isInt && !isLong && !(isNumber && canConvertToInt())) {
            throw manifestError("field '$field' is not a whole number")
        }
        return intValue()
    }

    @Throws(JsonMappingException::class)
    private fun JsonNode.requireText(field: String): String {
        if (!isTextual) throw manifestError("field '$field' is not text")
        return textValue()
    }

    /**
     * No parser is attached, and the detail gains a "manifest " prefix, e.g. "manifest field
     * 'apkUrl' is not text".
     */
    private fun manifestError(detail: String): JsonMappingException =
        JsonMappingException.from(null as JsonParser?, "manifest $detail")
}
