package com.garnevel.core.eula

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * EULA-gate state machine exposed through [state]. Single-flight IO via EulaGateState.loading /
 * EulaGateState.accepting: a second trigger while an operation is in flight is a no-op, so a rapid
 * double-tap cannot queue two concurrent fetches/accepts.
 */
class EulaGateModel(
    private val scope: CoroutineScope,
    private val source: EulaTextSource,
    private val store: EulaStore,
    /** Requested language. */
    private val lang: String,
    private val audience: EulaAudience,
    /** Scope under which the accepted version is persisted; null = not persisted. */
    private val acceptedScope: String?,
    /** Version used when the document carries none; null = no default. */
    private val fallbackVersion: String?,
    /** Records acceptance for the given version and language. */
    private val accept: suspend (version: String, lang: String) -> Unit,
    /** True when a failure is a EULA version mismatch, which triggers a re-fetch. */
    private val isVersionMismatch: (Throwable) -> Boolean = { false },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    // Seeded from the cached text so a previously fetched document renders before the fetch
    // finishes; unparseable cached text gives null instead of throwing from the constructor.
    private val _state = MutableStateFlow(EulaGateState(document = cached()))
    val state: StateFlow<EulaGateState> = _state.asStateFlow()

    init { reload() }

    private fun cached(): EulaDocument? =
        store.text(lang, audience)?.let { runCatching { EulaRules.parseDocument(it) }.getOrNull() }

    /** Fetch: replaces the rendered document and re-caches the text. Single-flight. */
    fun reload() {
        if (_state.value.loading) return
        // Set before launching so a second call on the same thread already sees loading.
        _state.value = _state.value.copy(loading = true, loadFailed = false)
        scope.launch {
            try {
                val doc = withContext(io) {
                    val text = source.fetch(lang, audience)
                    val parsed = EulaRules.parseDocument(text)
                    // Cached only after parsing succeeds, so text that fails to parse never
                    // replaces the stored copy.
                    store.putText(lang, audience, text)
                    parsed
                }
                // Copies the current state rather than the one read at launch, so flags set during
                // the fetch, such as exitRequested or accepting, are kept.
                _state.value = _state.value.copy(loading = false, document = doc, loadFailed = false)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Fetch failed: an already rendered document stays; surface the retry state.
                _state.value = _state.value.copy(loading = false, loadFailed = true)
            }
        }
    }

    /** Flags an exit request without agreeing, unless already accepted. */
    fun requestExit() {
        if (_state.value.accepted) return
        _state.value = _state.value.copy(exitRequested = true)
    }

    /** I Agree: only when a document is loaded & not already accepting/accepted. Single-flight. */
    fun agree() {
        val s = _state.value
        val doc = s.document ?: return
        if (!s.canAgree) return
        // Use fallbackVersion when the document carries no version.
        val version = doc.version.ifBlank { fallbackVersion ?: "" }
        // With neither a document version nor a fallback there is nothing to record, so the tap is
        // ignored and the state is left unchanged.
        if (version.isBlank()) return
        _state.value = s.copy(accepting = true, acceptFailed = false)
        scope.launch {
            try {
                accept(version, lang)
                // Persisted only after accept returns; an exception from either step leaves
                // accepted false.
                acceptedScope?.let { scope2 -> withContext(io) { store.putAccepted(scope2, version) } }
                _state.value = _state.value.copy(accepting = false, accepted = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(accepting = false, acceptFailed = true)
                // Version mismatch -> re-fetch the document.
                if (isVersionMismatch(e)) reload()
            }
        }
    }
}
