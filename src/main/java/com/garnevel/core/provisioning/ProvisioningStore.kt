/*
 * Keeps the terminal's provisioning state as string entries in a SecureStore and returns it as
 * DeviceCredentials. Configuration writes go through mutate, which runs inside
 * DeviceConfigurationGate.locked and calls requireSafeMutation first; updateShopNames and
 * markSetupComplete use the gate without that check. Setup-code provisioning has two phases:
 * stageSetupCodeProvisioning stores credentials with the setup flag "false", so isProvisioned
 * stays false until markSetupComplete runs. Money settings are fetched outside the gate and
 * written only if the token and base URL have not changed. Launch handoff values are cleared when
 * taken and are returned only while the stored tenant status passes isSeededTenant.
 */
package com.garnevel.core.provisioning

import com.garnevel.core.model.DeviceConfigurationGate
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the device's provisioning in [SecureStore]: the gateway base URL and API token, the
 * store/device identity, the money settings, and the one-shot launch handoff values.
 */
class ProvisioningStore(
    private val store: SecureStore,
    private val requireSafeMutation: () -> Unit = {},
) {
    // An exception from requireSafeMutation propagates before action runs, so a refused change
    // writes nothing.
    private fun <T> mutate(action: () -> T): T = DeviceConfigurationGate.locked {
        requireSafeMutation()
        action()
    }

    // Needs both the setup flag and a non-blank token, so a staged setup-code provisioning counts
    // as not provisioned until markSetupComplete runs.
    fun isProvisioned(): Boolean =
        store.get(KEY_SETUP_COMPLETE) == "true" && !store.get(KEY_API_TOKEN).isNullOrBlank()

    // Device id, name, number, store code, terminal mode and language are not written here, so any
    // values already stored under those keys stay.
    fun completeTokenProvisioning(
        baseUrl: String,
        token: String,
        who: WhoAmIResult,
        storeId: UUID,
        storeName: String,
    ) = mutate {
        store.put(KEY_BASE_URL, baseUrl)
        store.put(KEY_API_TOKEN, token)
        store.put(KEY_STORE_ID, storeId.toString())
        store.put(KEY_STORE_NAME, storeName)
        store.put(KEY_ACCOUNT_NO, who.accountNo)
        store.put(KEY_USER_NAME, who.userName)
        store.put(KEY_ORGANIZATION_NAME, who.orgName)
        // A blank country is passed on as null, the same as a missing one; tenant status is
        // handled the same way.
        store.put(KEY_COUNTRY, who.country?.takeIf(String::isNotBlank))
        store.put(KEY_MONEY_SETTINGS, MoneySettingsCodec.encode(who.moneySettings))
        store.put(KEY_TENANT_STATUS, who.tenantStatus?.takeIf(String::isNotBlank))
        store.put(KEY_DEVICE_STATUS, "online")
        store.put(KEY_SETUP_COMPLETE, "true")
    }

    // Staging and the flag change share one mutate block, and requireSafeMutation runs both here
    // and again inside stageSetupCodeProvisioning.
    fun completeSetupCodeProvisioning(result: ProvisionResult) = mutate {
        stageSetupCodeProvisioning(result)
        markSetupComplete()
    }

    fun stageSetupCodeProvisioning(result: ProvisionResult) = mutate {
        store.put(KEY_BASE_URL, result.baseUrl)
        store.put(KEY_API_TOKEN, result.apiToken)
        store.put(KEY_DEVICE_ID, result.deviceId.toString())
        store.put(KEY_DEVICE_NAME, result.deviceName)
        store.put(KEY_DEVICE_NO, result.deviceNo)
        store.put(KEY_STORE_ID, result.storeId.toString())
        store.put(KEY_STORE_NAME, result.storeName)
        store.put(KEY_STORE_CODE, result.storeCode)
        store.put(KEY_ORGANIZATION_NAME, result.organizationName)
        // Setup-code devices have no user, so the user name is built from the device id, for
        // example "device:" followed by the UUID string.
        store.put(KEY_USER_NAME, "device:${result.deviceId}")
        store.put(KEY_ACCOUNT_NO, result.accountNo?.takeIf(String::isNotBlank))
        store.put(KEY_COUNTRY, result.country?.takeIf(String::isNotBlank))
        store.put(KEY_MONEY_SETTINGS, MoneySettingsCodec.encode(result.moneySettings))
        store.put(KEY_TENANT_STATUS, result.tenantStatus?.takeIf(String::isNotBlank))
        store.put(KEY_TERMINAL_MODE, result.terminalMode)
        store.put(KEY_LANGUAGE, result.language)
        store.put(KEY_DEVICE_STATUS, "online")
        // Only local setup finalization may make this credential set usable.
        store.put(KEY_SETUP_COMPLETE, "false")
    }

    // Uses the gate directly, so requireSafeMutation is not called; it sets only the flag and does
    // not check whether a token is stored.
    fun markSetupComplete() = DeviceConfigurationGate.locked {
        store.put(KEY_SETUP_COMPLETE, "true")
    }

    fun updateShopNames(
        expected: DeviceCredentials,
        name: String,
        organizationName: String?,
    ): Boolean = DeviceConfigurationGate.locked {
        // Acts as a compare-and-set. The names are written only if the stored token, base URL and
        // store id still equal those in expected. It returns false when nothing is stored or any
        // of them differ.
        val current = credentials() ?: return@locked false
        if (
            current.token != expected.token ||
            current.baseUrl != expected.baseUrl ||
            current.storeId != expected.storeId
        ) {
            return@locked false
        }
        store.put(KEY_STORE_NAME, name)
        // A null organizationName keeps the stored organization name.
        organizationName?.let { store.put(KEY_ORGANIZATION_NAME, it) }
        true
    }

    fun credentials(): DeviceCredentials? = DeviceConfigurationGate.locked {
        // Only the token and base URL are required. The other fields may be absent, and accountNo,
        // userName and tenantStatus fall back to an empty string. UUID.fromString throws on a
        // stored id that is not a UUID.
        val token = store.get(KEY_API_TOKEN) ?: return@locked null
        val base = store.get(KEY_BASE_URL) ?: return@locked null
        DeviceCredentials(
            baseUrl = base,
            token = token,
            storeId = store.get(KEY_STORE_ID)?.let(UUID::fromString),
            storeName = store.get(KEY_STORE_NAME),
            accountNo = store.get(KEY_ACCOUNT_NO).orEmpty(),
            userName = store.get(KEY_USER_NAME).orEmpty(),
            country = store.get(KEY_COUNTRY),
            orgName = store.get(KEY_ORGANIZATION_NAME),
            deviceId = store.get(KEY_DEVICE_ID)?.let(UUID::fromString),
            deviceName = store.get(KEY_DEVICE_NAME),
            deviceNo = store.get(KEY_DEVICE_NO),
            storeCode = store.get(KEY_STORE_CODE),
            moneySettings = MoneySettingsCodec.decode(store.get(KEY_MONEY_SETTINGS)),
            tenantStatus = store.get(KEY_TENANT_STATUS).orEmpty(),
        )
    }

    /**
     * Stores a money-settings response. A blank stored account number is filled from the response;
     * a different stored account number is refused.
     */
    internal fun updateMoneySettings(result: TerminalMoneySettingsResult) = mutate {
        // Encoding runs before the checks, so a value the codec rejects fails before anything is
        // read or written.
        val encoded = MoneySettingsCodec.encode(result.moneySettings)
        require(result.accountNo.isNotBlank()) { "Money settings response has no account." }
        val current = store.get(KEY_ACCOUNT_NO).orEmpty()
        // The match ignores case, so a stored "ab12" accepts a response of "AB12". The stored
        // spelling is kept, because only a blank account is overwritten.
        require(current.isBlank() || result.accountNo.equals(current, ignoreCase = true)) {
            "Money settings account does not match the provisioned device."
        }
        if (current.isBlank()) store.put(KEY_ACCOUNT_NO, result.accountNo)
        store.put(KEY_COUNTRY, result.country?.takeIf(String::isNotBlank))
        store.put(KEY_MONEY_SETTINGS, encoded)
        store.put(KEY_TENANT_STATUS, result.tenantStatus?.takeIf(String::isNotBlank))
    }

    /**
     * Refreshes the money settings with the device's API credentials. On failure the cached
     * settings stay as they are and the reason is published in [moneySettingsRefreshError].
     */
    suspend fun refreshMoneySettings(
        client: ProvisioningClient,
    ): TerminalMoneySettingsResult? = try {
        // Returns null without touching refreshError when no token or base URL is stored. A
        // malformed stored UUID throws here and is handled by the catch below.
        val credentials = credentials() ?: return null
        val result = client.moneySettings(credentials.baseUrl, credentials.token)
        // The response is encoded and checked outside the device gate; the stored values are then
        // replaced under a single gate, after confirming the credentials did not change meanwhile.
        val encoded = MoneySettingsCodec.encode(result.moneySettings)
        require(result.accountNo.isNotBlank()) { "Money settings response has no account." }
        mutate {
            // Only the token and base URL are compared, so a change to the store id alone does not
            // block the write.
            val active = store.get(KEY_API_TOKEN).orEmpty()
            val activeBase = store.get(KEY_BASE_URL).orEmpty()
            val accountNo = store.get(KEY_ACCOUNT_NO).orEmpty()
            require(
                active == credentials.token &&
                    activeBase == credentials.baseUrl,
            ) { "Device provisioning changed while money settings were refreshing." }
            require(
                accountNo.isBlank() || result.accountNo.equals(accountNo, ignoreCase = true),
            ) { "Money settings account does not match the provisioned device." }
            if (accountNo.isBlank()) store.put(KEY_ACCOUNT_NO, result.accountNo)
            store.put(KEY_COUNTRY, result.country?.takeIf(String::isNotBlank))
            store.put(KEY_MONEY_SETTINGS, encoded)
            store.put(KEY_TENANT_STATUS, result.tenantStatus?.takeIf(String::isNotBlank))
        }
        // Any earlier failure is cleared only after the write succeeds.
        refreshError.value = null
        result
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so it is neither logged nor published
        // as a refresh error.
        throw e
    } catch (e: Exception) {
        // Uses the message if there is one, then the exception's simple class name, then a fixed
        // text.
        val reason = e.message ?: e::class.simpleName ?: "Money settings refresh failed"
        refreshError.value = reason
        Logger.getLogger(ProvisioningStore::class.java.name)
            .log(Level.WARNING, "Money settings refresh failed; keeping the cached policy.", e)
        throw e
    }

    /** Like [refreshMoneySettings], but returns null instead of throwing when the refresh fails. */
    suspend fun refreshMoneySettingsIfAvailable(
        client: ProvisioningClient,
    ): TerminalMoneySettingsResult? = try {
        // Returns null both when nothing is provisioned and when the refresh throws, so callers
        // cannot tell the two cases apart.
        refreshMoneySettings(client)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // refreshMoneySettings has already recorded and logged the failure.
        null
    }

    // Reads outside the gate, as do the other plain getters below.
    fun language(): String? = store.get(KEY_LANGUAGE)

    fun tenantStatus(): String = store.get(KEY_TENANT_STATUS).orEmpty()

    fun saveLaunch(launch: PitchLaunch?, tenantStatus: String?) {
        // Stays false for a null launch, so every launch key is then written as null. The
        // tenantStatus checked here is the argument, not the stored value.
        val seeded = launch?.let { isSeededTenant(tenantStatus) } == true
        val signInEmployeeId =
            launch?.employeeId?.takeIf { seeded && canSkipPinForLaunch(launch, tenantStatus) }
        store.put(KEY_LAUNCH_EMPLOYEE_ID, signInEmployeeId?.toString())
        store.put(
            KEY_LAUNCH_SCREEN,
            launch?.screen?.takeIf { seeded && it.isNotBlank() },
        )
        store.put(
            KEY_LAUNCH_RETURN_TO,
            launch?.returnTo?.takeIf { seeded && it.isNotBlank() },
        )
    }

    fun takeLaunchSignIn(): UUID? {
        val stored = store.get(KEY_LAUNCH_EMPLOYEE_ID) ?: return null
        // The value is cleared before the tenant check and the parse, so a value rejected below is
        // dropped rather than kept for a later launch.
        store.put(KEY_LAUNCH_EMPLOYEE_ID, null) // one launch owns the handoff; it never replays
        // The tenant status is checked again when the value is taken.
        if (!isSeededTenant(tenantStatus())) return null
        // A stored value that is not a UUID yields null instead of throwing.
        return runCatching { UUID.fromString(stored) }.getOrNull()
    }

    // Neither clears nor parses the value, so this can return true while takeLaunchSignIn then
    // returns null for an id it cannot parse.
    fun hasLaunchSignIn(): Boolean =
        store.get(KEY_LAUNCH_EMPLOYEE_ID) != null &&
            isSeededTenant(tenantStatus())

    fun takeLaunchScreen(): String? {
        val screen = store.get(KEY_LAUNCH_SCREEN) ?: return null
        store.put(KEY_LAUNCH_SCREEN, null)
        // The screen was already cleared above, so it is lost when the tenant fails the check.
        return screen.takeIf { isSeededTenant(tenantStatus()) }
    }

    /** The stored launch return target, if it is not blank and the tenant is seeded; not consumed. */
    fun launchReturnTo(): String? = store.get(KEY_LAUNCH_RETURN_TO)?.takeIf {
        it.isNotBlank() && isSeededTenant(tenantStatus())
    }

    // Runs requireSafeMutation outside the gate and treats any throwable from it as a refusal,
    // without writing anything.
    fun configurationChangeRefused(): Boolean = runCatching { requireSafeMutation() }.isFailure

    fun baseUrl(): String? = store.get(KEY_BASE_URL)

    // Changing only the base URL makes later updateShopNames calls, and refreshes that captured
    // the old URL, fail their comparison.
    fun setBaseUrl(url: String) = mutate { store.put(KEY_BASE_URL, url) }

    /** Forgets every stored value; [beforeClear] runs under the gate before the store is cleared. */
    fun reset(beforeClear: () -> Unit = {}) = mutate {
        // If beforeClear throws, the store is not cleared. refreshError keeps its value in either
        // case.
        beforeClear()
        store.clear()
    }

    // Holds the reason for the last refresh failure; it is null at first and after each successful
    // refresh.
    private val refreshError = MutableStateFlow<String?>(null)

    val moneySettingsRefreshError: StateFlow<String?> = refreshError.asStateFlow()

    // RequestContext reads several of these keys as literal strings, so renaming a key here needs
    // the same change there.
    private companion object {
        const val KEY_BASE_URL = "base-url"
        const val KEY_API_TOKEN = "api-token"
        const val KEY_STORE_ID = "store-id"
        const val KEY_STORE_NAME = "store-name"
        const val KEY_ACCOUNT_NO = "account-no"
        const val KEY_USER_NAME = "user-name"
        const val KEY_ORGANIZATION_NAME = "organization-name"
        const val KEY_COUNTRY = "country"
        const val KEY_MONEY_SETTINGS = "money-settings"
        const val KEY_TENANT_STATUS = "tenant-status"
        const val KEY_SETUP_COMPLETE = "setup-complete"
        const val KEY_DEVICE_ID = "device-id"
        const val KEY_DEVICE_NAME = "device-name"
        const val KEY_DEVICE_NO = "device-no"
        const val KEY_STORE_CODE = "store-code"
        const val KEY_TERMINAL_MODE = "pos-terminal-mode"
        const val KEY_LANGUAGE = "language"
        const val KEY_DEVICE_STATUS = "device-status"
        const val KEY_LAUNCH_EMPLOYEE_ID = "launch-employee-id"
        const val KEY_LAUNCH_SCREEN = "launch-screen"
        const val KEY_LAUNCH_RETURN_TO = "launch-return-to"
    }
}
