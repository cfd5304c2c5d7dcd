package com.garnevel.core.stockops.session

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.garnevel.core.provisioning.SecureStore

import java.util.Base64
import java.util.UUID

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Offline entry-PIN directory: the last cached roster, entry PIN → employee,
 * held in the secure store as HMAC lookup entries (raw PINs are never
 * persisted). [resolve] matches what was last cached and nothing more.
 */
class EmployeeDirectory(
	private val store: SecureStore,
	private val newSecret: () -> ByteArray = { randomDirectorySecret() },
) {
	private val mapper = ObjectMapper()

	/** Whether nothing is cached (always true on an unencrypted store). */
	fun isEmpty(): Boolean = store.get(KEY_DIRECTORY_ENTRIES).isNullOrBlank()

	/**
	 * Replaces the cache with [roster]. Entries with a blank PIN are
	 * skipped. On an unencrypted store the cache is cleared instead.
	 * Returns whether anything was cached.
	 */
	@Throws(JsonProcessingException::class)
	fun cache(roster: List<RosterEntry>): Boolean {
		// Clearing here also drops the secret, so nothing stays in an unencrypted store and
		// isEmpty reports true.
		if (!store.isEncrypted) {
			clear()
			return false
		}
		// Reuses the stored secret when it decodes; otherwise a fresh one replaces it, which is
		// harmless because every entry is rewritten below.
		val secret = secret()
		val array = mapper.createArrayNode()
		// Blank PINs could never match, since resolve rejects them first.
		roster.asSequence().filter { it.pin.isNotBlank() }.forEach { entry ->
			array.addObject()
				.put("id", entry.employeeId.toString())
				.put("name", entry.name)
				.put("mac", mac(secret, entry.pin))
		}
		// Overwrites the whole cache; an empty roster stores "[]", which is not blank, so isEmpty
		// then returns false.
		store.put(KEY_DIRECTORY_ENTRIES, mapper.writeValueAsString(array))
		return true
	}

	/** Matches [pin] against the cache, or null when it is absent. */
	fun resolve(pin: String): DirectoryMatch? {
		if (pin.isBlank()) return null
		val entries = store.get(KEY_DIRECTORY_ENTRIES) ?: return null
		val secretEncoded = store.get(KEY_DIRECTORY_SECRET) ?: return null
		val secret = runCatching { Base64.getDecoder().decode(secretEncoded) }.getOrNull()
			?: return null
		val lookup = mac(secret, pin)
		// Unparsable or non-array JSON resolves nothing instead of throwing.
		val array = runCatching { mapper.readTree(entries) as? ArrayNode }.getOrNull() ?: return null
		// Duplicate PINs resolve to the first entry in roster order.
		val match = array.firstOrNull { it.path("mac").asText() == lookup } ?: return null
		val id = runCatching { UUID.fromString(match.path("id").asText()) }.getOrNull() ?: return null
		return DirectoryMatch(employeeId = id, name = match.path("name").asText(""))
	}

	/** Clears the cache. */
	fun clear() {
		store.put(KEY_DIRECTORY_ENTRIES, null)
		store.put(KEY_DIRECTORY_SECRET, null)
	}

	private fun secret(): ByteArray {
		store.get(KEY_DIRECTORY_SECRET)
			?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
			?.let { return it }
		val fresh = newSecret()
		store.put(KEY_DIRECTORY_SECRET, Base64.getEncoder().encodeToString(fresh))
		return fresh
	}

	/** HMAC-SHA256 of the PIN, base64-encoded — the persisted lookup representation. */
	private fun mac(secret: ByteArray, pin: String): String {
		val mac = Mac.getInstance("HmacSHA256")
		mac.init(SecretKeySpec(secret, "HmacSHA256"))
		return Base64.getEncoder().encodeToString(mac.doFinal(pin.toByteArray(Charsets.UTF_8)))
	}
}
