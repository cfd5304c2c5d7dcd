package com.garnevel.core.setupui

import com.garnevel.core.designsystem.components.SetupCodeFormat
import java.net.URI
import java.net.URLDecoder

/**
 * Interpreta o texto lido pela câmara de configuração. Formatos aceites:
 *  1. uma URL http(s) com o código de configuração na query — a origem da URL é o servidor;
 *  2. uma URL com um parâmetro `url` que aponta para o servidor — essa URL interior passa a ser o
 *     servidor e o seu código tem prioridade sobre o da URL exterior;
 *  3. um código puro — usa a URL de servidor por defeito.
 */
object ProvisioningLink {

    fun parse(raw: String, defaultServerUrl: String): ProvisioningTarget? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val link = asHttpUri(text)
        if (link != null) {
            val params = queryParams(link)
            // If the QR is a "smart link" (wraps the real admin URL in url=), prefer that
            // inner URL as the server and take its code, falling back to the outer link's code.
            val inner = params["url"]?.let { asHttpUri(it) }
            val target = inner ?: link
            val code = (inner?.let { queryParams(it)["code"] } ?: params["code"])?.let { SetupCodeFormat.normalize(it) }
            if (code.isNullOrEmpty()) return null
            val authority = target.authority?.takeIf { it.isNotEmpty() } ?: return null
            val baseUrl = "${target.scheme.lowercase()}://${authority.lowercase()}"
            return ProvisioningTarget(baseUrl = baseUrl, setupCode = code)
        }
        val bareCode = SetupCodeFormat.normalize(text)
        if (bareCode.isEmpty()) return null
        return ProvisioningTarget(
            baseUrl = normalizeBaseUrl(defaultServerUrl),
            setupCode = bareCode,
        )
    }

    /**
     * true quando `raw` é uma URL http(s) "básica" — sem parâmetro `url` interior, mas com um
     * código de configuração não vazio na query.
     */
    fun isBareProvisionLink(raw: String): Boolean {
        val link = asHttpUri(raw.trim()) ?: return false
        val params = queryParams(link)
        return params["url"] == null && !params["code"].isNullOrBlank()
    }

    private fun asHttpUri(text: String): URI? {
        val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
        return when {
            !uri.isAbsolute -> null
            !uri.scheme.equals("http", true) && !uri.scheme.equals("https", true) -> null
            else -> uri
        }
    }

    private fun queryParams(uri: URI): Map<String, String> {
        val raw = uri.rawQuery ?: return emptyMap()
        val out = linkedMapOf<String, String>()
        raw.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            if (eq <= 0) return@forEach
            val key = pair.substring(0, eq).decode().lowercase()
            if (out.containsKey(key)) return@forEach
            out[key] = pair.substring(eq + 1).decode()
        }
        return out
    }

    private fun String.decode(): String = runCatching { URLDecoder.decode(this, "UTF-8") }.getOrDefault(this)

    private fun normalizeBaseUrl(url: String): String = url.trim().trimEnd('/')
}
