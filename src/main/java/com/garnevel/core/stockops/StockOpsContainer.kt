package com.garnevel.core.stockops

import android.content.Context

import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.RequestContext
import com.garnevel.core.provisioning.isDemoSignInAllowed
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.stockops.session.EmployeeDirectory
import com.garnevel.core.stockops.session.RosterEntry
import com.garnevel.core.stockops.session.StockOpsSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient

/**
 * Composition root for the shared stock-ops shells: wires the HTTP client, the
 * secure/provisioning stores, the language controller, the session and the
 * employee directory from the application context and the per-flavor parameters.
 */
class StockOpsContainer(
    context: Context,
    /** Base URL the setup flow falls back to before provisioning. */
    val defaultServerUrl: String,
    /** SharedPreferences name backing the persisted UI language. */
    languagePrefs: String,
    /** Passed to the demo sign-in gate in [demoRoster]. */
    private val storeBuild: Boolean = false,
) {
    /**
     * SupervisorJob keeps one failed child, such as the startup refresh, from cancelling the
     * others. Main.immediate runs launches without a redispatch when already on the main thread.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Shared HTTP stack.
     */
    private val http: OkHttpClient = OkHttpClient()

    /**
     * Only the application context is kept, so a container built from an Activity does not hold
     * that Activity.
     */
    private val appContext: Context = context.applicationContext

    /** Backing store for the provisioning store, request context and employee directory. */
    private val secureStore = AndroidSecureStore(appContext)

    val provisioningStore: ProvisioningStore = ProvisioningStore(secureStore)
    val requestContext: RequestContext = RequestContext(secureStore)

    val provisioningClient: ProvisioningClient = ProvisioningClient(http)

    val languageController: LanguageController = LanguageController(appContext, languagePrefs)

    /**
     * Initializers run in declaration order, so this block must stay below provisioningStore and
     * languageController.
     */
    init {
        languageController.applyProvisionedLanguage(provisioningStore.language())
    }

    // Tenant country, refreshed by [refreshTenantContext].
    private val _country = MutableStateFlow(requestContext.country)
    val country: StateFlow<String?> = _country.asStateFlow()

    val session: StockOpsSession = StockOpsSession()

    /** The sign-in employee directory, created on first use. */
    val employeeDirectory: EmployeeDirectory by lazy { EmployeeDirectory(secureStore) }

    // Refreshes the money settings in the background once at startup.
    private val tenantProfileBootstrap: Job =
        scope.launch(Dispatchers.IO) {
            // This launches during construction, so provisioningStore and provisioningClient must
            // be declared above it.
            provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient)
        }

    /** Re-reads the tenant's country and applies its provisioned language. */
    fun refreshTenantContext() {
        // StateFlow skips equal values, so an unchanged country does not notify collectors.
        _country.value = requestContext.country
        languageController.applyProvisionedLanguage(provisioningStore.language())
    }

    /**
     * The setup-code view model; a successful provisioning refreshes the tenant
     * context via [refreshTenantContext].
     */
    fun setupViewModel(acceptedModes: Set<String>): SetupCodeViewModel {
        return SetupCodeViewModel(
            scope = scope,
            client = provisioningClient,
            store = provisioningStore,
            defaultServerUrl = defaultServerUrl,
            acceptedModes = acceptedModes,
            onConfirmed = { _, _ ->
                refreshTenantContext()
                ""
            },
        )
    }

    /** A fresh API client built from the current provisioned credentials, or null
     *  before provisioning. Reuses the shared [http] OkHttpClient. */
    fun apiClient(): StockOpsApiClient? =
        provisioningStore.credentials()?.let { c ->
            StockOpsApiClient(baseUrl = c.baseUrl, token = c.token, client = http)
        }

    /**
     * Demo sign-in roster provider: the server roster entries that have a PIN, as
     * name+PIN rows sorted by name. Null when [isDemoSignInAllowed] rejects the
     * tenant status; a missing client or a failed fetch yields an empty list.
     */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? {
        // The gate is checked when the provider is requested; a returned lambda keeps working
        // after the tenant status changes.
        if (!isDemoSignInAllowed(provisioningStore.tenantStatus(), storeBuild)) {
            return null
        }
        return suspend {
            withContext(Dispatchers.IO) {
                // Credentials are read on each call, so a provider created before provisioning
                // starts returning rows once provisioning succeeds.
                val client = apiClient()
                // A thrown fetch becomes null and then an empty list, the same result as having no
                // client.
                val roster: List<RosterEntry>? =
                    client?.let { runCatching { it.getEmployees() }.getOrNull() }
                // The lowercase key sorts "bob" before "Carl". sortedBy is stable, so equal names
                // keep server order.
                roster
                    .orEmpty()
                    .filter { it.pin.isNotBlank() }
                    .map { e ->
                        DemoRosterRow(name = e.name, pin = e.pin)
                    }.sortedBy { it.name.lowercase() }
            }
        }
    }
}
