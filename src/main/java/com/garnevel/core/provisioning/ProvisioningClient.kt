package com.garnevel.core.provisioning

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.model.OrganizationMoneySettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Cloud-provisioning / activation client: exchanges a one-time setup code
 * for the shop endpoint + Bearer token, validates a saved token (`whoami`),
 * and refreshes organization money settings.
 *
 * [appTier] is sent on provision/preview and selects how setup requests are
 * executed; [http] is injectable. All network calls run on `Dispatchers.IO`.
 */
class ProvisioningClient(
    private val http: OkHttpClient = OkHttpClient(),
    val appTier: AppTier = AppTier.Lite,
) {
    private val mapper = ObjectMapper()

    // Bounded timeouts for the setup calls; whoami and money-settings keep
    // the shared client untouched.
    internal val provisionHttp: OkHttpClient = http.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Client used for provision requests that carry a redeemId.
    private val replayHttp: OkHttpClient = provisionHttp

    /** Validate a saved token via `GET /api/pos-devices/whoami`; throws on failure. */
    suspend fun whoAmI(baseUrl: String, token: String): WhoAmIResult =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/pos-devices/whoami")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .get()
            http.newCall(builder.build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (resp.code == 401) throw IllegalStateException("Invalid or expired token.")
                if (!resp.isSuccessful) {
                    throw IllegalStateException("whoami failed: HTTP ${resp.code} ${body.take(200)}")
                }
                parseWhoAmI(body)
            }
        }

    // Stores with a blank storeId are skipped; an absent or explicit-null
    // country yields null, an absent or explicit-null tenantStatus yields "".
    internal fun parseWhoAmI(json: String): WhoAmIResult {
        val root = mapper.readTree(json)
        val stores = ArrayList<TerminalStore>()
        val arr = findFieldIgnoreCase(root, "stores")
        for (e in arr) {
            val idText = findFieldIgnoreCase(e, "storeId").asText("")
            if (idText.isBlank()) continue
            stores.add(
                TerminalStore(
                    UUID.fromString(idText),
                    findFieldIgnoreCase(e, "storeName").asText(""),
                    findFieldIgnoreCase(e, "storeCode").asText(""),
                ),
            )
        }
        val countryNode = findFieldIgnoreCase(root, "country")
        return WhoAmIResult(
            accountNo = findFieldIgnoreCase(root, "accountNo").asText(""),
            userName = findFieldIgnoreCase(root, "userName").asText(""),
            orgName = findFieldIgnoreCase(root, "organizationName").asText(""),
            country = if (countryNode.isMissingNode || countryNode.isNull) {
                null
            } else {
                countryNode.asText()
            },
            stores = stores,
            moneySettings = toMoneySettings(findFieldIgnoreCase(root, "moneySettings")),
            tenantStatus = findFieldIgnoreCase(root, "tenantStatus").let {
                if (it.isMissingNode || it.isNull) "" else it.asText("")
            },
        )
    }

    /** Refresh org money settings + account number. */
    suspend fun moneySettings(baseUrl: String, token: String): TerminalMoneySettingsResult =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/pos-devices/money-settings")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .get()
            http.newCall(builder.build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw IllegalStateException("money-settings failed: HTTP ${resp.code} ${body.take(200)}")
                }
                parseMoneySettingsResult(body)
            }
        }

    // Stricter parser for the refresh path: `moneySettings` must be present
    // and an object; accountNo defaults to "", an absent country is null.
    internal fun parseMoneySettingsResult(json: String): TerminalMoneySettingsResult {
        val root = mapper.readTree(json)
        val ms = findFieldIgnoreCase(root, "moneySettings")
        if (!ms.isObject) throw IllegalArgumentException("Money settings response has no policy.")
        val countryNode = findFieldIgnoreCase(root, "country")
        return TerminalMoneySettingsResult(
            accountNo = findFieldIgnoreCase(root, "accountNo").asText(""),
            country = if (countryNode.isMissingNode || countryNode.isNull) {
                null
            } else {
                countryNode.asText()
            },
            moneySettings = toMoneySettings(ms),
            tenantStatus = findFieldIgnoreCase(root, "tenantStatus").let {
                if (it.isMissingNode || it.isNull) "" else it.asText("")
            },
        )
    }

    /**
     * Exchange a one-time setup code for a POS device Bearer token.
     *
     * [redeemId], when non-null, must not be the nil UUID; it is added to the
     * body as `redeemId` and the request goes through the replay client.
     * [acceptedModes], when non-null, is sent sorted as `acceptedModes`.
     */
    suspend fun provision(
        baseUrl: String,
        setupCode: String,
        redeemId: UUID? = null,
        acceptedModes: Set<String>? = null,
    ): ProvisionResult = withContext(Dispatchers.IO) {
        val u = "${baseUrl.trimEnd('/')}/api/pos-devices/provision"
        val node = mapper.createObjectNode().put("setupCode", setupCode).put("appTier", appTier.wire)
        if (redeemId != null) {
            require(redeemId != UUID(0L, 0L))
            node.put("redeemId", redeemId.toString())
        }
        if (acceptedModes != null) {
            val arr = node.putArray("acceptedModes")
            for (m in acceptedModes.sorted()) arr.add(m)
        }
        val body = node.toString()
        val builder = Request.Builder()
            .url(u)
            .header("Accept", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
        val client = if (redeemId != null) replayHttp else provisionHttp
        setupRequest(client, builder.build()) { resp ->
            val text = resp.body?.string().orEmpty()
            // A server error during a redeem is reported as temporary.
            if (redeemId != null && resp.code in 500..599) throw ProvisionTemporaryFailure()
            if (resp.code == 429) {
                throw SetupCodeTooManyAttempts(retryAfterSec(text, resp.header("Retry-After")))
            }
            if (!resp.isSuccessful) {
                if (appTier == AppTier.Full && resp.code == 403) {
                    throw FullSetupPlanRefused(refusalMessage(text))
                }
                if (appTier == AppTier.Full && resp.code == 401) throw FullSetupCodeRejected()
                // 409 CounterTypeMismatch surfaces the cloud's own message.
                if (resp.code == 409 && isCounterTypeMismatch(text)) {
                    throw ProvisionCounterTypeMismatch(refusalMessage(text))
                }
                // Typed refusal: {"code","message","terminalMode"?} body.
                val refusalCode = refusalCode(text)
                if (refusalCode != null) {
                    val cloudMessage = refusalMessage(text) ?: refusalCode.wire
                    throw ProvisionRefused(refusalCode, cloudMessage, resp.code, runCatching {
                        findFieldIgnoreCase(mapper.readTree(text), "terminalMode").asText("").ifBlank { null }
                    }.getOrNull())
                }
                // Untyped codes still carry the cloud's own message when it sent one.
                refusalMessage(text)?.let { throw IllegalStateException(it) }
                throw IllegalStateException("Provision failed: HTTP ${resp.code}${text.take(200)} (code: $setupCode)")
            }
            parseProvision(text, baseUrl.trimEnd('/'))
        }
    }

    // Non-Full tiers run the call blocking; Full enqueues it and cancels the
    // call when the coroutine is cancelled.
    private suspend fun <T> setupRequest(client: OkHttpClient, request: Request, read: (Response) -> T): T {
        if (appTier != AppTier.Full) return client.newCall(request).execute().use(read)
        return suspendCancellableCoroutine { continuation ->
            val call: Call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        continuation.resume(response.use(read))
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }
    }

    /** Wait in seconds from the body's `retryAfterSec` (number or string),
     * else from the Retry-After header; a missing or non-positive value
     * yields the 600s default. */
    internal fun retryAfterSec(body: String, header: String?): Int {
        val fromBody = runCatching {
            findFieldIgnoreCase(mapper.readTree(body), "retryAfterSec")
                .takeIf { it.isNumber || it.isTextual }
                ?.asText()?.trim()?.toIntOrNull()
        }.getOrNull()
        return (fromBody ?: header?.trim()?.toIntOrNull())
            ?.takeIf { it > 0 }
            ?: 600
    }

    /** Typed refusal code from the body's `code` — null when it is absent,
     * not text, or the body cannot be parsed. */
    internal fun refusalCode(body: String): ProvisionRefusalCode? = runCatching {
        val code = findFieldIgnoreCase(mapper.readTree(body), "code").takeIf { it.isTextual }?.asText()
        code?.let { ProvisionRefusalCode.fromWire(it) }
    }.getOrNull()

    /** True when the body's `code` is `CounterTypeMismatch`, compared
     * case-insensitively. Absent/malformed bodies yield false. */
    internal fun isCounterTypeMismatch(body: String): Boolean = runCatching {
        val code = findFieldIgnoreCase(mapper.readTree(body), "code")
            .let { if (it.isTextual) it.asText()?.trim() else null }
        code.equals("CounterTypeMismatch", ignoreCase = true)
    }.getOrDefault(false)

    /** Cloud-owned refusal message from the body, if any. */
    internal fun refusalMessage(body: String): String? = runCatching {
        val message = findFieldIgnoreCase(mapper.readTree(body), "message")
        if (message.isTextual) message.asText().takeIf { it.isNotBlank() } else null
    }.getOrNull()

    /**
     * `POST /api/pos-devices/provision/preview`.
     *
     * Returns `null` on 404. Other non-2xx statuses throw: typed exceptions
     * for 429/401/403, counter-type mismatch and known refusal codes,
     * otherwise `provision-preview-unavailable`. A blank `terminalMode` in a
     * successful response is rejected.
     */
    suspend fun preview(
        baseUrl: String,
        setupCode: String,
        acceptedModes: Set<String>,
    ): ProvisionPreview? = withContext(Dispatchers.IO) {
        val body = mapper.createObjectNode()
            .put("setupCode", setupCode)
            .put("appTier", appTier.wire)
        val arr = body.putArray("acceptedModes")
        for (m in acceptedModes.sorted()) arr.add(m)
        val builder = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/pos-devices/provision/preview")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        setupRequest(provisionHttp, builder.build()) { resp ->
            if (resp.code == 404) return@setupRequest null
            val text = resp.body?.string().orEmpty()
            when {
                resp.code == 429 -> throw SetupCodeTooManyAttempts(retryAfterSec(text, resp.header("Retry-After")))
                resp.code == 401 -> throw FullSetupCodeRejected()
                resp.code == 403 -> throw FullSetupPlanRefused()
                !resp.isSuccessful -> {
                    if (resp.code == 409 && isCounterTypeMismatch(text)) {
                        throw ProvisionCounterTypeMismatch(refusalMessage(text))
                    }
                    val code = refusalCode(text)
                        ?: throw IllegalStateException("provision-preview-unavailable")
                    throw ProvisionRefused(code, "", resp.code, runCatching {
                        findFieldIgnoreCase(mapper.readTree(text), "terminalMode").asText("").ifBlank { null }
                    }.getOrNull())
                }
                else -> {
                    val root = mapper.readTree(text)
                    val mode = findFieldIgnoreCase(root, "terminalMode").asText("")
                    if (mode.isBlank()) throw IllegalArgumentException("provision-preview-missing-mode")
                    ProvisionPreview(
                        terminalMode = mode,
                        counterDisplayNameKey = findFieldIgnoreCase(root, "counterDisplayNameKey").asText(""),
                        shopName = findFieldIgnoreCase(root, "shopName").asText(""),
                        branchName = findFieldIgnoreCase(root, "branchName").asText(""),
                        deviceName = findFieldIgnoreCase(root, "deviceName").asText(""),
                        language = findFieldIgnoreCase(root, "language").asText(""),
                    )
                }
            }
        }
    }

    internal fun parseProvision(json: String, fallbackBaseUrl: String): ProvisionResult {
        val root = mapper.readTree(json)
        // A blank or loopback/unspecified-host baseUrl is never used; fall
        // back to the setup origin instead.
        val contractBase = fieldText(root, "baseUrl")
        val endpoint = if (contractBase.isBlank() || isUnroutableHost(contractBase)) fallbackBaseUrl else contractBase
        return ProvisionResult(
            organizationName = fieldText(root, "organizationName"),
            apiToken = fieldText(root, "apiToken"),
            baseUrl = endpoint.trimEnd('/'),
            deviceId = UUID.fromString(fieldText(root, "deviceId")),
            deviceName = fieldText(root, "deviceName"),
            deviceNo = fieldText(root, "deviceNo"),
            storeId = UUID.fromString(fieldText(root, "storeId")),
            storeCode = fieldText(root, "storeCode"),
            storeName = fieldText(root, "storeName"),
            terminalMode = fieldText(root, "terminalMode"),
            language = fieldText(root, "language"),
            // Absent or explicit-null -> null.
            country = fieldTextOrNull(root, "country"),
            accountNo = fieldTextOrNull(root, "accountNo"),
            moneySettings = toMoneySettings(findFieldIgnoreCase(root, "moneySettings")),
            tenantStatus = fieldText(root, "tenantStatus"),
            launch = toPitchLaunch(findFieldIgnoreCase(root, "launch")),
            // Blank deviceClass and non-boolean runsAsWebCounter count as absent.
            deviceClass = fieldTextOrNull(root, "deviceClass")?.takeIf { it.isNotBlank() },
            runsAsWebCounter = findFieldIgnoreCase(root, "runsAsWebCounter")
                .let { if (it.isBoolean) it.asBoolean() else null },
        )
    }

    // employeeId must be a valid UUID (blank or malformed -> null); screen,
    // lang and returnTo are trimmed.
    private fun toPitchLaunch(node: JsonNode): PitchLaunch? {
        if (!node.isObject) return null
        val employeeId = pitchLaunchText(node, "employeeId")
            .takeIf { it.isNotBlank() }
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        return PitchLaunch(
            employeeId = employeeId,
            employeeName = pitchLaunchText(node, "employeeName"),
            screen = pitchLaunchText(node, "screen").trim(),
            lang = pitchLaunchText(node, "lang").trim(),
            returnTo = pitchLaunchText(node, "returnTo").trim(),
        )
    }

    private fun pitchLaunchText(node: JsonNode, name: String): String =
        findFieldIgnoreCase(node, name).takeIf { !it.isMissingNode && !it.isNull }?.asText("") ?: ""

    private fun fieldText(root: JsonNode, name: String): String =
        findFieldIgnoreCase(root, name).takeIf { !it.isMissingNode && !it.isNull }?.asText() ?: ""

    private fun fieldTextOrNull(root: JsonNode, name: String): String? {
        val node = findFieldIgnoreCase(root, name)
        return if (node.isMissingNode || node.isNull) null else node.asText()
    }

    // Looks up a direct child field, matching the key case-insensitively.
    private fun findFieldIgnoreCase(node: JsonNode, name: String): JsonNode {
        val fields = node.fields()
        while (fields.hasNext()) {
            val entry = fields.next()
            if (entry.key.equals(name, ignoreCase = true)) return entry.value
        }
        return MissingNode.getInstance()
    }

    // Absent or explicit-null settings give the default policy; otherwise
    // missing fields take their defaults and the result is validated.
    private fun toMoneySettings(moneySettings: JsonNode): OrganizationMoneySettings {
        if (moneySettings.isMissingNode || moneySettings.isNull) {
            return OrganizationMoneySettings()
        }
        val rounding = moneySettingsText(moneySettings, "roundingMode", "CountryDefault")
        val increment = findFieldIgnoreCase(moneySettings, "increment")
            .let { if (!it.isMissingNode && !it.isNull) it.decimalValue() else null }
        val scope = moneySettingsText(moneySettings, "tenderScope", "CashOnly")
        val decimals = findFieldIgnoreCase(moneySettings, "decimalPlaces")
            .let { if (!it.isMissingNode && !it.isNull) it.asInt() else null }
        return OrganizationMoneySettings(rounding, increment, scope, decimals).also { it.validate() }
    }

    // Absent or explicit-null field -> default.
    private fun moneySettingsText(node: JsonNode, name: String, default: String): String =
        findFieldIgnoreCase(node, name).let { if (!it.isMissingNode && !it.isNull) it.asText(default) else default }

    private fun isUnroutableHost(value: String): Boolean {
        val host = runCatching { URI(value).host }.getOrNull()?.lowercase()?.trim('[', ']') ?: return false
        return host == "localhost" ||
            host == "::1" ||
            host.startsWith("127.") ||
            host == "0.0.0.0" ||
            host == "::"
    }

}
