package com.garnevel.core.sync

import com.garnevel.core.model.Customer
import com.garnevel.core.model.DeliveryMember
import com.garnevel.core.model.DeliveryPricingSnapshot
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient

/**
 * The store's delivery block: the [DeliveryPricingClient] for the current
 * session, the mirrored [DeliveryPricingRepository] and the per-order
 * [DeliveryBookingStore].
 *
 * Credentials and store id are providers, and the local-customer lookup is a
 * function, so the member-by-phone fallback can search the local cache
 * without this class depending on the customer storage type. Without
 * credentials there is no client.
 */
class CounterDelivery(
    private val http: OkHttpClient,
    private val credentials: () -> Pair<String, String>?,
    private val storeId: () -> UUID?,
    read: (key: String) -> String?,
    write: (key: String, value: String?) -> Unit,
    /** Local lookup by phone - the member-by-phone fallback. */
    private val localCustomer: suspend (phone: String) -> Customer?,
) {
    /** A client for the current session, or null if unauthenticated. */
    fun client(): DeliveryPricingClient? {
        // A fresh client is built on every call, so changed credentials apply to the next request;
        // null credentials mean no client.
        val (baseUrl, jwt) = credentials() ?: return null
        return DeliveryPricingClient(baseUrl, jwt, http)
    }

    /** The mirrored server pricing, persisted under [KEY_PRICING]. */
    val pricing: DeliveryPricingRepository = DeliveryPricingRepository(
        fetch = {
            val store = storeId() ?: return@DeliveryPricingRepository null
            client()?.fetch(store)
        },
        read = { read(KEY_PRICING) },
        write = { write(KEY_PRICING, it) },
    )

    /** Per-order booking links. */
    val bookings: DeliveryBookingStore = DeliveryBookingStore(read, write)

    /** Refreshes the pricing mirror. */
    suspend fun refresh(): Boolean = pricing.refresh()

    /**
     * Phone lookup for the checkout member panel: first the server; on a
     * miss or any failure, the local cache by the trimmed phone and by its
     * digits only.
     */
    suspend fun lookupMember(phone: String): DeliveryMember? {
        val server = try {
            client()?.member(phone.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (server != null) return server
        val digits = phone.filter { it.isDigit() }
        // For " 555-0123 " the candidates are "555-0123" then "5550123"; empty ones are dropped,
        // and distinct avoids querying twice when the phone is already digits only.
        val customer = listOf(phone.trim(), digits).filter { it.isNotEmpty() }.distinct()
            .firstNotNullOfOrNull { p ->
                try {
                    localCustomer(p)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } ?: return null
        // Any local hit is reported as a member; a blank stored phone falls back to the trimmed
        // input.
        return DeliveryMember(
            customerId = customer.customerId,
            name = customer.name,
            phone = customer.telephone.ifBlank { phone.trim() },
            isMember = true,
            orderCount = customer.totalVisits,
            // First order if the customer has never visited.
            isFirstOrder = customer.totalVisits == 0,
        )
    }

    private companion object {
        const val KEY_PRICING = "delivery.pricing"
    }
}
